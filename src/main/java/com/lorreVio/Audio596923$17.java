package com.lorreVio;

final class Audio596923$17 implements TrackInfoCallback
{
  final Audio596923 owner;
  final AudioItem item;

  Audio596923$17(Audio596923 paramAudio596923, AudioItem paramAudioItem)
  {
    this.owner = paramAudio596923;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(3);
    Audio596923.resetTrackInfoViews(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast is cleared whether or not info is present.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio596923.fillTrackInfoViews(this.owner);
    this.owner.showingTrackInfo = true;
    Audio596923.updateTrackInfoState(this.owner);
    this.owner.showDialog(2);
  }
}
