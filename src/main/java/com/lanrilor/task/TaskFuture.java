/*
 * Extends FutureTask so that, once the wrapped work finishes, success or failure listeners run on
 * the main looper. done() records the outcome and dispatches to any listeners already registered.
 * Listeners added later go through dispatchCompletion, which dispatches at once if an outcome
 * exists. Each dispatch copies the list, empties it and posts one runnable calling every copy, so
 * a listener fires at most once. Registration and done() synchronize on the future, so a listener
 * is either drained by done() or sees the recorded outcome.
 */
package com.lanrilor.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TaskFuture<T> extends FutureTask<T> {
    /**
     * True only after get() returned normally; error is set instead when the work threw, was
     * cancelled or was interrupted.
     */
    private boolean completed = false;
    private T result;
    private Exception error;

    /**
     * Caches one main-looper Handler per calling thread, so repeated dispatches from that thread
     * reuse it.
     */
    static final ThreadLocal<Handler> mainThreadHandler = new ThreadLocal<>();

    private LinkedList<SuccessCallback<T>> successCallbacks;
    private LinkedList<FailureCallback> failureCallbacks;

    public TaskFuture(Runnable runnable, T result) {
        super(runnable, result);
    }

    public TaskFuture(Callable<T> callable) {
        super(callable);
    }

    private void dispatchCompletion() {
        if (completed) {
            dispatchResult(result);
        } else if (error != null) {
            dispatchError(error);
        }
    }

    private void dispatchError(final Exception e) {
        if (failureCallbacks != null) {
            successCallbacks = null; // errors are the final state, so clear callbacks

            final ArrayList<FailureCallback> failures = new ArrayList<>(failureCallbacks);
            failureCallbacks.clear();
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (FailureCallback cb : failures) {
                        cb.onFailure(e);
                    }
                }
            });
        }
    }

    /**
     * A failure listener added after success never fires, because dispatchCompletion routes here
     * and this method nulls the failure list.
     */
    private void dispatchResult(final T result) {
        if (successCallbacks != null) {
            failureCallbacks = null; // success is the final state, so clear callbacks
            final ArrayList<SuccessCallback<T>> successes = new ArrayList<>(successCallbacks);
            successCallbacks.clear();
            postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SuccessCallback<T> cb : successes) {
                        cb.onSuccess(result);
                    }
                }
            });
        }
    }

    static void postToMainThread(Runnable r) {
        Handler handler = mainThreadHandler.get();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            mainThreadHandler.set(handler);
        }
        handler.post(r);
    }

    private void appendFailureCallback(FailureCallback cb) {
        if (failureCallbacks == null) {
            failureCallbacks = new LinkedList<>();
        }
        failureCallbacks.add(cb);
    }

    private void appendSuccessCallback(SuccessCallback<T> cb) {
        if (successCallbacks == null) {
            successCallbacks = new LinkedList<>();
        }
        successCallbacks.add(cb);
    }

    /**
     * The same object is registered for both outcomes, and only the matching side is called,
     * because dispatching either side drops the other list.
     */
    public synchronized TaskFuture<T> addCallback(TaskCallback<T> cb) {
        appendSuccessCallback(cb);
        appendFailureCallback(cb);
        dispatchCompletion();
        return this;
    }

    public synchronized TaskFuture<T> addFailureCallback(FailureCallback cb) {
        appendFailureCallback(cb);
        dispatchCompletion();
        return this;
    }

    public synchronized TaskFuture<T> addSuccessCallback(SuccessCallback<T> callback) {
        appendSuccessCallback(callback);
        dispatchCompletion();
        return this;
    }

    @Override
    protected synchronized void done() {
        try {
            result = this.get();
            completed = true;
            dispatchResult(result);
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            // An ExecutionException carries the exception thrown by the work as its cause; a cause
            // that is not an Exception is wrapped.
            Throwable cause = e.getCause();

            if (cause instanceof Exception) {
                error = (Exception) cause;
            } else {
                error = new Exception(cause);
            }
            dispatchError(error);
        }
    }

}
