package com.lorreVio;

import android.app.PendingIntent;

/**
 * What a bound screen can ask of the audio cache service.
 */
public interface AudioCacheApi
{
    /** Told of every state change of a cache entry */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean resetTimestamp, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean deleteCached(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean isDownloaded(String fromUri);

    boolean isInCache(String fromUri);

    void setPinned(String key, boolean pin);

    void setSize(String key, int size);

    void setState(String key, CacheItem.CacheState state);

    void setSizeAndState(String key, int size, CacheItem.CacheState state);

    /**
     * Sets the saved playback position of a track (0 rewinds it). A track without an entry has
     * nothing saved, and the shared empty item must stay untouched.
     */
    default void setPosition(String key, int position)
    {
        CacheItem item = getCacheItem(key);
        if (item != CacheItem.empty()) {
            item.position = position;
        }
    }
}
