/*
 * Forwards work to the "DefaultQueue" task queue; the delayed form waits delayMillis, the others
 * pass -1 and run without delay.
 */
package com.lanrilor.task;

import java.util.concurrent.Callable;

public class DefaultTaskSubmitter {

    public static TaskFuture<Boolean> submit(Runnable runnable) {
        return TaskQueueManager.getInstance().submit("DefaultQueue", runnable);
    }

    public static TaskFuture<Boolean> submit(Runnable runnable, long delayMillis) {
        return TaskQueueManager.getInstance().submit("DefaultQueue", runnable, delayMillis);
    }

    public static <T> TaskFuture<T> submit(Callable<T> callable) {
        return TaskQueueManager.getInstance().submit("DefaultQueue", callable);
    }

}
