package com.lorreVio;

/**
 * Fills in and shows the track info dialog for one item once its details arrive.
 */
final class Audio596919TrackInfoListener
    implements CacheTask.TrackInfoListener
{

    Audio596919TrackInfoListener(Audio596919 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(String title, String artist, String album, String year)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A missing tag is null, which hides its section like "". The title and description
        // always come from the item.
        owner.trackInfoArtist = artist;
        owner.trackInfoAlbum = album;
        owner.trackInfoYear = year;
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        // All fields are assigned before showDialog(2), so it reads this item's values.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio596919 owner;
    final AudioItem item;
}
