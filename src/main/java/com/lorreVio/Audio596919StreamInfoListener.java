package com.lorreVio;

/**
 * Hands a load result for one item back to the owner.
 */
final class Audio596919StreamInfoListener
    implements MetadataTask.Listener
{

    Audio596919StreamInfoListener(Audio596919 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo info)
    {
        owner.showStreamTrackInfo(item, info);
    }

    public final void onError(String data, int errorCode)
    {
        // Only codes -3 and -1 keep the text. Other errors are ignored.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadUrl = data;
    }

    final Audio596919 owner;
    final AudioItem item;
}
