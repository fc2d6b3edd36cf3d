/*
 * Closes dialog 3, then shows a long toast saying the track information could not be obtained.
 */
package com.lorreVio;

import android.widget.Toast;

final class Audio596919TrackErrorRunnable
    implements Runnable
{

    Audio596919TrackErrorRunnable(Audio596919 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio596919 owner;
}
