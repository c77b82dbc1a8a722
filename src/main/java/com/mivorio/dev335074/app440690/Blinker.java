/*
 * Each tick runs the runnable, then reposts itself 500 ms later; start and stop both clear any
 * pending tick first.
 */
package com.mivorio.dev335074.app440690;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every 500 ms from start() until stop().
 */
public class Blinker {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        // Without this, a second start() would run two tick chains at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
