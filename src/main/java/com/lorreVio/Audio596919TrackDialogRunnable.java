/*
 * Shows dialog 2 with track information taken only from the item's title and description, after
 * closing dialog 3. It clears the pending lookup state, empties the artist, album, year and
 * Shoutcast fields, and resets the scroll.
 */
package com.lorreVio;

final class Audio596919TrackDialogRunnable
    implements Runnable
{

    Audio596919TrackDialogRunnable(Audio596919 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio596919 owner;
    final AudioItem item;
}
