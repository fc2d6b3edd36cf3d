/*
 * Shows dialog 2 for an item with only its title and description, leaving the artist, album, year
 * and shoutcast fields empty.
 */
package com.lorreVio;

final class Audio596923TrackDialogRunnable implements Runnable
{
  final Audio596923 owner;
  final AudioItem item;

  Audio596923TrackDialogRunnable(Audio596923 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // Every field is assigned before this call, so dialog 2 reads this item's values and starts
    // scrolled to the top.
    this.owner.showDialog(2);
  }
}
