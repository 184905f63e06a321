/*
 * Provides a scheduled executor whose threads start on demand, are named "T-" plus a prefix and a
 * counter, and end after a minute idle.
 */
package com.lanrilor.task;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ThreadPools<Params, Progress, Result> {
    public static class PooledExecutor extends ScheduledThreadPoolExecutor {
        private final AtomicLong threadCounter = new AtomicLong(0);

        public PooledExecutor(final String threadNamePrefix, int maxThreads) {
            super(0);

            setThreadFactory(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    // The counter starts at 0, so prefix io gives T-io-1, then T-io-2.
                    return new Thread(r, "T-" + threadNamePrefix + "-" + threadCounter.incrementAndGet());
                }
            });

            setKeepAliveTime(1, TimeUnit.MINUTES);
            // With core timeout allowed, idle threads end after the one-minute keep-alive.
            allowCoreThreadTimeOut(true);
            setMaximumPoolSize(maxThreads);
        }

    }


}
