/*
 * After each tick the task reposts itself while running is true, so clearing running ends the
 * chain after at most one more tick from a post already pending.
 */
package com.galnozo.murottalulinnuhamp3;

import android.os.Handler;

/** Runs a tick every interval on the handler while running is set; the owner starts and stops it. */
final class BlinkTimer {

    /**
     * new Handler() binds to the creating thread's Looper, so the timer must be built on a thread
     * that has one.
     */
    final Handler handler = new Handler();
    /**
     * In milliseconds, as postDelayed takes them.
     */
    final long interval = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                tick.run();
                if (running) handler.postDelayed(this, interval);
            }
        };
    }
}
