/*
 * Combines both listener kinds so one object can handle either outcome.
 */
package com.lanrilor.task;

public interface TaskCallback<T> extends FailureCallback, SuccessCallback<T> {
}
