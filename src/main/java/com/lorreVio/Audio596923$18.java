package com.lorreVio;

final class Audio596923$18 implements Runnable
{
  final Audio596923 owner;
  final AudioItem item;

  Audio596923$18(Audio596923 paramAudio596923, AudioItem paramAudioItem)
  {
    this.owner = paramAudio596923;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.pendingTask = null;
    this.owner.pendingItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoShoutcast = (this.owner.trackInfoArtist = this.owner.trackInfoAlbum = this.owner.trackInfoYear = "");
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
