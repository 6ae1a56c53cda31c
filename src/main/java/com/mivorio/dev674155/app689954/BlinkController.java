/*
 * Drives a repeating callback on the main thread. start() schedules the first tick half a second
 * out, and each tick reschedules itself until stop() removes it.
 */
package com.mivorio.dev674155.app689954;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens'
 * tick shows and hides the current time so that it blinks while paused.
 */
public class BlinkController {

    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is scheduled only after this one has run, so ticks never overlap.
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start while running keeps a single schedule. */
    public void start() {
        handler.removeCallbacks(repeater);
        handler.postDelayed(repeater, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(repeater);
    }
}
