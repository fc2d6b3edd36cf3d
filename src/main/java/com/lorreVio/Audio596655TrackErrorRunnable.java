/*
 * Removes dialog 3 from its Audio596655 owner and shows a long toast that track info could not be
 * fetched; the owner's task fields stay unchanged.
 */
package com.lorreVio;

import android.widget.Toast;

final class Audio596655TrackErrorRunnable implements Runnable
{
    final Audio596655 outer;

    Audio596655TrackErrorRunnable( Audio596655 audio )
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog( 3 );
        Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
