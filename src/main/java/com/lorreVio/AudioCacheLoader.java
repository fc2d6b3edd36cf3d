package com.lorreVio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name
 * before broadcasting com.example.AudioCacheLoader.broadcast.LOADED: the cache service picks the
 * map up from the registry. FILE_NOT_FOUND and ERROR report the other outcomes. Each broadcast
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String name = intent.getStringExtra("com.example.extra.FILENAME");
        String result = "LOADED";
        try {
            File file = getFileStreamPath(name);
            if (!file.isFile()) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                cache.load(file);
                AudioCacheService.registerCache(name, cache);
            }
        } catch (IOException e) {
            result = "ERROR";
        } catch (RuntimeException e) {
            result = "ERROR";
        }
        AudioCacheSaver.broadcast(this, "com.example.AudioCacheLoader.broadcast." + result, intent);
    }
}
