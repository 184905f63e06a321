/*
 * Receives the exception that ended a task; TaskFuture calls it on the main looper.
 */
package com.lanrilor.task;

public interface FailureCallback {
    public void onFailure(Exception e);
}
