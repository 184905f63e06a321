/*
 * Runs submitted runnables and callables as TaskFutures on one Handler's thread. Each submission
 * records the time for TaskQueueManager's idle check and wraps the work in a future whose done()
 * removes it from pendingTasks. The future is then posted as a message tagged immediate or
 * delayed. cancel uses pendingTasks to find the future for the original object; quit2 reads the
 * tags to decide whether the looper may stop.
 */
package com.lanrilor.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.lanrilor.util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

class TaskQueueHandler {
    private static final String logTag = TaskQueueHandler.class.getSimpleName();

    private static final int POST_MESSAGE = 1;
    private static final int POST_DELAY_MESSAGE = 2;

    private Handler handler;

    long lastUsedMillis = System.currentTimeMillis();

    /**
     * Keyed by the submitted runnable or callable, so submitting the same object twice keeps only
     * the newer future here.
     */
    private final ConcurrentHashMap<Object, Runnable> pendingTasks = new ConcurrentHashMap<Object, Runnable>();

    TaskQueueHandler(Handler handler) {
        this.handler = handler;
    }

    private boolean postMessage(Runnable r) {
        Message m = Message.obtain(handler, r);
        m.what = POST_MESSAGE;
        // The Message's callback is the future, so the Handler runs it directly; the what code
        // only labels it for hasMessages.
        return handler.sendMessageDelayed(m, 0);
    }

    private boolean postDelayedMessage(Runnable r, long delayMillis) {
        Message m = Message.obtain(handler, r);
        m.what = POST_DELAY_MESSAGE;
        return handler.sendMessageDelayed(m, delayMillis);
    }

    synchronized TaskFuture<Boolean> submit(final Runnable runnable, long delayMillis) {
        lastUsedMillis = System.currentTimeMillis();
        TaskFuture<Boolean> f;

        boolean success;
        // A delay of zero or less, including the -1 the manager passes, is posted without delay.
        boolean delayed = delayMillis > 0;

        f = new TaskFuture<Boolean>(runnable, Boolean.TRUE) {
            @Override
            protected void done() {
                pendingTasks.remove(runnable);
                super.done();
            }
        };

        pendingTasks.put(runnable, f);

        if (delayed) {
            success = postDelayedMessage(f, delayMillis);
        } else {
            success = postMessage(f);
        }

        // null means the message was not queued, as happens once the looper has quit.
        return (success ? f : null);
    }


    synchronized <T> TaskFuture<T> submit(final Callable<T> callable, long delayMillis) {
        lastUsedMillis = System.currentTimeMillis();
        TaskFuture<T> f;
        boolean delayed = delayMillis > 0;

        f = new TaskFuture<T>(callable) {
            @Override
            protected void done() {
                pendingTasks.remove(callable);
                super.done();
            }
        };

        pendingTasks.put(callable, f);

        boolean success;
        if (delayed) {
            success = postDelayedMessage(f, delayMillis);
        } else {
            success = postMessage(f);
        }

        return (success ? f : null);
    }

    void setPriority(int priority) {
        // Assumes the looper runs on a HandlerThread, as TaskQueueManager creates them; otherwise
        // the cast throws.
        HandlerThread thread = ((HandlerThread) handler.getLooper().getThread());
        if (thread.getPriority() != priority)
            Process.setThreadPriority(thread.getThreadId(), priority);
    }

    boolean cancel(Object r) {
        Runnable task = pendingTasks.remove(r);
        if (task != null) {
            // Removes queued messages whose callback is the future; work that is already running
            // is not stopped.
            handler.removeCallbacks(task);
            return true;
        }

        return false;
    }

    synchronized boolean quit2(boolean safe) {
        boolean quit = false;
        // The main looper is never quit.
        if (handler.getLooper() != Looper.getMainLooper()) {
            boolean hasPostMessages = handler.hasMessages(POST_MESSAGE);
            boolean hasPostDelayMessages = handler.hasMessages(POST_DELAY_MESSAGE);
            Logger.debug(logTag, "quit safe=" + safe + ", hasPostMessages=" + hasPostMessages + ", hasPostDelayMessages=" + hasPostDelayMessages);

            // only quit if looper has no messages or safe is false
            if (!safe || (!hasPostMessages && !hasPostDelayMessages)) {
                handler.getLooper().quit();
                quit = true;
            }
        }
        return quit;
    }

}
