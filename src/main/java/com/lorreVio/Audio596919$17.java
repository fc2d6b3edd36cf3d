package com.lorreVio;

/**
 * Fills in and shows the track info dialog for one item once its details arrive.
 */
final class Audio596919$17
    implements TrackInfoCallback
{

    Audio596919$17(Audio596919 audio596919, AudioItem audioitem)
    {
        super();
        owner = audio596919;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio596919.access$4500(owner);
        owner.trackInfoTitle = item.title;
        // Null track info leaves artist, album and year blank. The title and description always
        // come from the item.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio596919.access$4300(owner);
        // All fields are assigned before showDialog(2), so it reads this item's values.
        owner.showingTrackInfo = true;
        Audio596919.access$4700(owner);
        owner.showDialog(2);
    }

    final Audio596919 owner;
    final AudioItem item;
}
