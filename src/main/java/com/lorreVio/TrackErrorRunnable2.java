package com.lorreVio;

import android.widget.Toast;

final class TrackErrorRunnable2 implements Runnable
{
    final Audio596918 outer;

    TrackErrorRunnable2( Audio596918 audio )
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog( 3 );
        // Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText( this.outer, R.string.unable_to_get_track_info, 1 ).show();
    }
}
