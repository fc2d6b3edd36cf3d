package com.lorreVio;

/**
 * Fills the owner's track-info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback
{
    final Audio596655 outer;
    final AudioItem item;

    TrackInfoDialogCallback( Audio596655 audio, AudioItem audioItem )
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.outer.removeDialog( 3 );
        Audio596655.access$4500( this.outer );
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
        Audio596655.access$4300( this.outer );
        this.outer.showingTrackInfo = true;
        Audio596655.access$4700( this.outer );
        this.outer.showDialog( 2 );
    }
}
