/*
 * Receives tag values for one audio item from a cache task, removes dialog 3, clears the owner's
 * pending task and item, copies the item's title and description plus the tags into the owner's
 * track-info fields, resets the scroll position and shows dialog 2.
 */
package com.lorreVio;

final class Audio596923TrackInfoListener implements CacheTask.TrackInfoListener
{
  final Audio596923 owner;
  final AudioItem item;

  Audio596923TrackInfoListener(Audio596923 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(String title, String artist, String album, String year)
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A file without a tag gives null, which hides that section like "".
    this.owner.trackInfoArtist = artist;
    this.owner.trackInfoAlbum = album;
    this.owner.trackInfoYear = year;
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
