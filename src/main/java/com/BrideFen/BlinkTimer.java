/*
 * Repeats a task on the main thread, and each run posts the next one 500 ms later.
 */
package com.BrideFen;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second from start() until stop(). */
final class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposted after the task returns, so the 500 ms run from the end of one run to
                // the start of the next.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing first keeps a second start() from running two loops at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
