/*
 * Repeats a callback on the main looper every 500 ms. start schedules the first tick one interval
 * later, each run reschedules itself, and stop cancels whatever is pending.
 */
package com.pelreVan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second, from start until stop.
 */
public class BlinkHelper implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first makes a second start restart the timer instead of running two chains at
        // once.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        tick.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
