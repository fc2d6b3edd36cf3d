/*
 * Forwards a metadata task's results for one audio item to its owner: loaded track info is shown,
 * and for error codes -3 and -1 the returned data is stored in the owner's lastBadHtml.
 */
package com.lorreVio;

final class Audio596923StreamInfoListener implements MetadataTask.Listener
{
  final Audio596923 owner;
  final AudioItem item;

  Audio596923StreamInfoListener(Audio596923 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  public final void onError(String data, int errorCode)
  {
    switch (errorCode)
    {
    case -3:
    case -1:
      this.owner.lastBadHtml = data;
    }
  }
}
