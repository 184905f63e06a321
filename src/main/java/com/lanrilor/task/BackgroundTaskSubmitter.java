/*
 * Sends work to the shared "BackgroundTaskQueue". The static block stores the background thread
 * priority when the class loads, so the queue thread gets it when created, or is updated if it
 * already exists.
 */
package com.lanrilor.task;

import android.os.Process;

import java.util.concurrent.Callable;

public class BackgroundTaskSubmitter {
    static {
        TaskQueueManager.getInstance().setPriority("BackgroundTaskQueue", Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static TaskFuture<Boolean> submit(Runnable runnable) {
        return TaskQueueManager.getInstance().submit("BackgroundTaskQueue", runnable);
    }

    public static <T> TaskFuture<T> submit(Callable<T> callable) {
        return TaskQueueManager.getInstance().submit("BackgroundTaskQueue", callable);
    }
}
