/*
 * Base task that holds the context and a fresh empty TaskResult for subclasses to fill. onResult
 * does nothing unless overridden.
 */
package com.lanrilor.core.task;

import android.content.Context;

public abstract class BaseTask implements Task {
    protected Context context;

    protected TaskResult result;

    public BaseTask(Context context) {
        this.context = context;
        this.result = new TaskResult();
    }

    public TaskResult getResult() {
        return result;
    }

    @Override
    public void onResult(TaskResult result) {

    }
}
