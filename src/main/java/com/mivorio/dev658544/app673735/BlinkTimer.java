package com.mivorio.dev658544.app673735;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(); the screens use it
 * to blink the time label while the player is paused.
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable repeat;

    BlinkTimer(final Runnable tick) {
        repeat = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    /** Starts the ticks; a running timer starts over. */
    void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
