package com.lanrilor.core;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Coalesces bursts of triggers: the runnable runs on the handler once no trigger has come for
 * {@code delayMillis}, and at the latest {@code maxDelayMillis} after the first trigger of a burst.
 */
public class Throttle {

    private final String name;
    private final Runnable runnable;
    private final Handler handler;
    private final long delayMillis;
    private final long maxDelayMillis;
    private long firstTriggerTime = -1;

    private final Runnable fire = new Runnable() {
        @Override
        public void run() {
            synchronized (Throttle.this) {
                firstTriggerTime = -1;
            }
            runnable.run();
        }
    };

    public Throttle(String name, Runnable runnable, Handler handler, long delayMillis, long maxDelayMillis) {
        this.name = name;
        this.runnable = runnable;
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.maxDelayMillis = maxDelayMillis;
    }

    /** Schedules the runnable, postponing a run that is already pending. */
    public synchronized void trigger() {
        long now = SystemClock.uptimeMillis();
        if (firstTriggerTime < 0) {
            firstTriggerTime = now;
        }
        long runAt = Math.min(now + delayMillis, firstTriggerTime + maxDelayMillis);
        handler.removeCallbacks(fire);
        handler.postAtTime(fire, runAt);
    }

    @Override
    public String toString() {
        return name;
    }
}
