/*
 * Runs tasks either in queue order or concurrently. enqueue adds a task to a bounded deque, and
 * when idle processNext submits it to a single thread that chains to the next task once done.
 * runAsync skips the queue and uses a cached pool. Each run reports named results to the listener
 * before calling the task's onResult.
 */
package com.lanrilor.core.task;

import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

public class TaskExecutor {
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    /**
     * Holds at most 16 pending tasks. offer returns false when full, and enqueue does not check
     * that value, so extra tasks are not queued.
     */
    private BlockingDeque<Task> queue = new LinkedBlockingDeque<>(16);
    private Task currentTask;

    /**
     * Held softly, so the listener can be cleared under memory pressure, after which notifications
     * stop without notice.
     */
    private SoftReference<TaskResultListener> listener;

    private final Object lock = new Object();

    private void processNext() {
        // Clears the current task once the queue is empty
        currentTask = queue.poll();
        if (currentTask != null) {
            singleThreadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    runTask(currentTask);
                    // Chains to the next task on the same thread after this one finishes, which
                    // keeps queued tasks strictly sequential.
                    processNext();
                }
            });
        }
    }

    private void runTask(Task task) {
        TaskResult result = task.execute();
        String taskName = task.getTaskName();
        // Tasks with a null or empty name still run and get onResult, but the listener is not
        // told.
        if (!TextUtils.isEmpty(taskName)) {
            notifyListener(taskName, result);
        }
        task.onResult(result);
    }

    public void startIfIdle() {
        if (currentTask == null) {
            processNext();
        }
    }

    public void enqueue(Task task) {
        queue.offer(task);
        startIfIdle();
    }

    public void setListener(TaskResultListener listener) {
        this.listener = new SoftReference<>(listener);
    }

    public void notifyListener(String taskName, TaskResult result) {
        synchronized (lock) {
            if (this.listener != null && this.listener.get() != null) {
                this.listener.get().onTaskResult(taskName, result);
            }
        }
    }

    public void runAsync(final Task task) {
        cachedThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
    }
}
