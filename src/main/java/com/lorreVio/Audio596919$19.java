package com.lorreVio;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio596919$19
    implements Runnable
{

    Audio596919$19(Audio596919 audio596919)
    {
        super();
        owner = audio596919;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio596919 owner;
}
