package com.lorreVio;

/**
 * Hands a load result for one item back to the owner.
 */
final class Audio596919$16
    implements MetadataTask.Listener
{

    Audio596919$16(Audio596919 audio596919, AudioItem audioitem)
    {
        super();
        owner = audio596919;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo loadresult)
    {
        owner.showStreamTrackInfo(item, loadresult);
    }

    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text s. Other errors are ignored.
        if(i == -3 || i == -1)
            owner.lastBadUrl = s;
    }

    final Audio596919 owner;
    final AudioItem item;
}
