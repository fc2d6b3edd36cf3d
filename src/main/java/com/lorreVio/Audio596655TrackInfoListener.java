/*
 * Takes a MetadataTask result for one item and shows it in Audio596655: it closes dialog 3, clears
 * the pending task and item, fills the track-info fields and shows dialog 2.
 */
package com.lorreVio;

final class Audio596655TrackInfoListener implements MetadataTask.Listener
{
    final Audio596655 outer;
    final AudioItem item;

    Audio596655TrackInfoListener( Audio596655 audio, AudioItem audioItem )
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info)
    {
        this.outer.removeDialog( 3 );
        this.outer.trackInfoTask = null;
        this.outer.pendingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;

        // A null result still opens the dialog, with empty artist, album and year, so that dialog
        // 3 never stays open waiting.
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
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog( 2 );
    }
}
