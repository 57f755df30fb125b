package com.norraVo;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running; the owner starts it by posting
 * task and setting running, and ends it with stop().
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    /**
     * In milliseconds, as postDelayed takes it.
     */
    final long interval = 500;
    final Runnable task;
    boolean running;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                // Checked after the tick, so a tick that calls stop() is not posted again.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(task);
        running = false;
    }
}
