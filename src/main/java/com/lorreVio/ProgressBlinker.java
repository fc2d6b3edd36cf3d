package com.lorreVio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped; the screens use it to blink the
 * current time while paused. start() may be called on every Paused broadcast, so it never
 * schedules a second loop.
 */
public class ProgressBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ProgressBlinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (running)
            return;
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
