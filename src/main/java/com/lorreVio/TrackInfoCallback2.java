package com.lorreVio;

/**
 * Fills the owner's track-info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoCallback2 implements TrackInfoCallback
{
    final Audio596918 outer;
    final AudioItem item;

    TrackInfoCallback2( Audio596918 audio, AudioItem audioItem )
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.outer.removeDialog( 3 );
        Audio596918.access$4500( this.outer );
        this.outer.trackInfoTitle = this.item.title;

        // A null result still shows the dialog, with artist, album and year left empty.
        if (info != null)
        {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        }
        else
        {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio596918.access$4300( this.outer );
        this.outer.showingTrackInfo = true;
        Audio596918.access$4700( this.outer );
        this.outer.showDialog( 2 );
    }
}
