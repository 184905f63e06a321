/*
 * Process-wide registry of named task queues, each backed by its own HandlerThread named "Q-" plus
 * the name and created on first submission. Priorities are stored by name, so a priority set
 * before the queue exists, as BackgroundTaskSubmitter does, applies when the thread starts. A
 * separate "QReaper" thread runs this object every 60000 ms. It safely quits queues idle longer
 * than that with no pending messages and drops them, so the next submission starts a fresh thread.
 * Public methods and the reaper synchronize on the instance, so lookup, creation and removal don't
 * interleave.
 */
package com.lanrilor.task;

import android.os.Handler;
import android.os.HandlerThread;

import com.lanrilor.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class TaskQueueManager implements Runnable, Thread.UncaughtExceptionHandler {
    private static TaskQueueManager instance = new TaskQueueManager();
    private final HashMap<Object, TaskQueueHandler> queues = new HashMap<Object, TaskQueueHandler>();
    private final HashMap<Object, Integer> priorities = new HashMap<Object, Integer>();
    private final Handler reaperHandler;

    private static final String tag = TaskQueueManager.class.getSimpleName();

    private TaskQueueManager() {
        HandlerThread reaperThread = new HandlerThread("QReaper", 1);
        reaperThread.start();
        reaperHandler = new Handler(reaperThread.getLooper());
        // The first reaper pass runs one minute after the singleton is built.
        reaperHandler.postDelayed(this, 60000);
    }

    // actually performs cancellation.
    private boolean cancelTask(Object queueName, Object task) {
        TaskQueueHandler q = getOrCreateQueue(queueName, false);
        if (q != null) {
            return q.cancel(task);
        } else {
            return false;
        }
    }

    /**
     * With create false this only looks up, so cancelling or setting a priority on an unknown name
     * starts no thread.
     */
    private synchronized TaskQueueHandler getOrCreateQueue(Object queueName, boolean create) {
        TaskQueueHandler q = queues.get(queueName);
        if (q == null && create) {
            HandlerThread thread;
            Integer priority = priorities.get(queueName);
            if (priority == null) priority = 1;
            thread = new HandlerThread("Q-" + queueName, priority);
            // Exceptions escaping this thread are logged by uncaughtException.
            thread.setUncaughtExceptionHandler(this);
            thread.start();
            q = new TaskQueueHandler(new Handler(thread.getLooper()));
            queues.put(queueName, q);
        }
        return q;
    }

    public static TaskQueueManager getInstance() {
        return instance;
    }

    public TaskFuture<Boolean> submit(Object queueName, Runnable runnable) {
        return submit(queueName, runnable, -1);
    }

    public synchronized TaskFuture<Boolean> submit(Object queueName, Runnable runnable, long delayMillis) {
        return getOrCreateQueue(queueName, true).submit(runnable, delayMillis);
    }

    public <T> TaskFuture<T> submit(Object queueName, Callable<T> callable) {
        return submit(queueName, callable, -1);
    }

    public synchronized <T> TaskFuture<T> submit(Object queueName, Callable<T> callable, long delayMillis) {
        return getOrCreateQueue(queueName, true).submit(callable, delayMillis);
    }


    // can change priority dynamically
    public synchronized TaskQueueManager setPriority(Object queueName, int priority) {
        priorities.put(queueName, priority);
        TaskQueueHandler handler = getOrCreateQueue(queueName, false);
        if (handler != null) {
            handler.setPriority(priority);
        }
        return this;
    }

    public synchronized TaskQueueManager quit(Object queueName, boolean quitSafely) {
        TaskQueueHandler q = queues.get(queueName);
        if (q != null) {
            // The queue stays registered when a safe quit is refused because messages are pending.
            if (q.quit2(quitSafely)) {
                queues.remove(queueName);
            }
        }

        return this;
    }

    public synchronized boolean cancel(Object queueName, Callable callable) {
        return cancelTask(queueName, callable);
    }

    @Override
    public synchronized void run() {
        Set<Object> names = new HashSet<Object>(queues.keySet());
        long now = System.currentTimeMillis();
        for (Object name : names) {
            TaskQueueHandler q = queues.get(name);
            if (q != null) {
                // Example: a queue last used at 0 ms is kept by a run at 60000 ms, since the gap
                // is not over 60000; a run near 120000 ms tries to quit it.
                if ((now - q.lastUsedMillis) > 60000) {
                    Logger.debug(tag, "attempting to quit task queue handler " + name + " after timeout");
                    if (q.quit2(true)) {
                        Logger.debug(tag, "removing queue after quit safely success for task queue handler " + name);
                        queues.remove(name);
                    }
                }
            }
        }

        // Rescheduling at the end keeps the reaper repeating every minute.
        reaperHandler.postDelayed(this, 60000);
    }


    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Logger.error(tag, "uncaught exception in task queue " + t.getName(), e);
    }

}
