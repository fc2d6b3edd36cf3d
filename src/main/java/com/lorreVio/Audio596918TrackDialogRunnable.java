/*
 * When run, closes dialog 3, clears metadataTask and gettingTrackInfo, fills the track-info fields
 * from the item with empty tag fields, and then shows dialog 2.
 */
package com.lorreVio;

final class Audio596918TrackDialogRunnable implements Runnable
{
    final Audio596918 outer;
    final AudioItem item;

    Audio596918TrackDialogRunnable( Audio596918 audio, AudioItem audioItem )
    {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog( 3 );
        this.outer.metadataTask = null;
        this.outer.gettingTrackInfo = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All fields are set and the scroll position is reset before showDialog(2), so they are in
        // place when the dialog opens.
        this.outer.trackInfoScrollY = 0;
        this.outer.trackInfoShowing = true;
        this.outer.showDialog( 2 );
    }
}
