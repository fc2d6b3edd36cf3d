package com.lorreVio;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * broadcasts com.example.AudioCacheSaver.broadcast.SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService
{
    // Kept apart from the download notification, which the cache service still shows
    static final int NOTIFICATION_ID = 0x0CAC4E;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so from Android O on the service must go foreground
     * at once, on the channel the cache service created.
     */
    static void startForeground(Service service)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setShowWhen(false)
                    .build());
        }
    }

    static void broadcast(Service service, String action, Intent request)
    {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) broadcast.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) return;
        String name = intent.getStringExtra("com.example.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(name);
        try {
            if (cache == null) throw new IOException("No cache registered as " + name);
            cache.save(getFileStreamPath(name));
            broadcast(this, "com.example.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException e) {
            broadcast(this, "com.example.AudioCacheSaver.broadcast.ERROR", intent);
        } catch (RuntimeException e) {
            broadcast(this, "com.example.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }
}
