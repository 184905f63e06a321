/*
 * Receives each named task's result from TaskExecutor, along with its task name.
 */
package com.lanrilor.core.task;

public interface TaskResultListener {
    void onTaskResult(String taskName, TaskResult result);
}
