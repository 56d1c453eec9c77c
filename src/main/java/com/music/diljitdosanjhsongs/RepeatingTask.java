package com.music.diljitdosanjhsongs;

import android.os.Handler;

/**
 * Runs a task on the main thread every {@link #intervalMillis} once {@link #runnable} has been
 * posted and {@link #running} set, until {@link #stop()} is called.
 */
public class RepeatingTask {
    final Handler handler = new Handler();
    final long intervalMillis;
    volatile boolean running;
    final Runnable runnable;

    public RepeatingTask(final Runnable task) {
        intervalMillis = 500L;
        runnable = new Runnable() {
            @Override
            public void run() {
                // A stop between posting and running drops this run and ends the repeats.
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    /**
     * Stops the repeats and removes a pending run.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
