/*
 * Receives tag strings from a CacheTask for one item and shows them in Audio596918: it closes
 * dialog 3, clears metadataTask and gettingTrackInfo, stores the title, artist, album and year
 * together with the item's description, and shows dialog 2.
 */
package com.lorreVio;

final class Audio596918TrackInfoListener implements CacheTask.TrackInfoListener
{
    final Audio596918 outer;
    final AudioItem item;

    Audio596918TrackInfoListener( Audio596918 audio, AudioItem audioItem )
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(String title, String artist, String album, String year)
    {
        this.outer.removeDialog( 3 );
        this.outer.metadataTask = null;
        this.outer.gettingTrackInfo = null;
        this.outer.trackInfoTitle = this.item.title;

        // A tag the file lacks is null, which hides its section like "".
        this.outer.trackInfoArtist = artist;
        this.outer.trackInfoAlbum = album;
        this.outer.trackInfoYear = year;

        // The Shoutcast field is always emptied here, and the scroll position is reset before the
        // dialog is shown.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoShowing = true;
        this.outer.showDialog( 2 );
    }
}
