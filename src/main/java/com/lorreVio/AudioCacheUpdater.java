package com.lorreVio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the service's current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the file's saved content, gets KEY as downloaded to
 * PATH, and is saved. Broadcasts com.example.AudioCacheUpdater.broadcast.SAVED or ERROR, echoing
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || !"com.example.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String name = intent.getStringExtra("com.example.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.extra.KEY");
        String path = intent.getStringExtra("com.example.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(name);
            AudioCacheMap cache = AudioCacheService.findCache(name);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.isFile()) cache.load(file);
            }
            cache.setFilePath(key, path);
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
        } catch (IOException e) {
            result = "ERROR";
        } catch (RuntimeException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.example.AudioCacheUpdater.broadcast." + result, intent);
    }
}
