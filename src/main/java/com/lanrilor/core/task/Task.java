/*
 * A unit of work that TaskExecutor runs through execute and then hands back to onResult.
 */
package com.lanrilor.core.task;

public interface Task {
    TaskResult execute();

    void onResult(TaskResult result);

    String getTaskName();
}
