/*
 * A single Runnable reposts itself on the main looper, so the task repeats until stop removes it.
 */
package com.ixtato.harmonizeunonov;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread, from start until stop.
 */
public class BlinkController {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Posted again after each run, so one start keeps the task going until stop.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first means repeated starts keep one chain of ticks and restart the half-second
        // delay.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
