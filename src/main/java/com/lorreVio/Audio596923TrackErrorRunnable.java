/*
 * Removes dialog 3 from its Audio596923 owner and shows a long toast that track info could not be
 * fetched.
 */
package com.lorreVio;

import android.widget.Toast;

final class Audio596923TrackErrorRunnable implements Runnable
{
  final Audio596923 owner;

  Audio596923TrackErrorRunnable(Audio596923 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
