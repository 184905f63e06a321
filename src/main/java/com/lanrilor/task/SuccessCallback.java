/*
 * Receives a finished task's result; TaskFuture calls it on the main looper.
 */
package com.lanrilor.task;

public interface SuccessCallback<T> {
    public void onSuccess(T result);
}
