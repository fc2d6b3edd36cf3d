package com.lorreVio;

/**
 * One entry of an audio cache map: the state of a remote track and the local file it was
 * downloaded to. The map hands out the live object, so readers see later changes.
 */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    // Shared "no entry" answer; callers compare against it by reference and must not change it
    private static final CacheItem EMPTY = new CacheItem();

    public static CacheItem empty()
    {
        return EMPTY;
    }

    public CacheState state = CacheState.NONE;
    // Set when the local file holds the whole track (also used to pin it)
    public boolean cached;
    // Local file path and its last segment; both empty until a download target is chosen
    public String filePath = "";
    public String fileName = "";
    public int size;
    // Saved playback position in milliseconds
    public int position;

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.setFilePath(filePath);
        item.size = size;
        item.position = position;
        return item;
    }

    void setFilePath(String path)
    {
        filePath = (path != null) ? path : "";
        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
    }
}
