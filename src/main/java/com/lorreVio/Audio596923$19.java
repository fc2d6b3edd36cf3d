package com.lorreVio;

import android.widget.Toast;

final class Audio596923$19 implements Runnable
{
  final Audio596923 owner;

  Audio596923$19(Audio596923 paramAudio596923)
  {
    this.owner = paramAudio596923;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Closes dialog 3. The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
