/*
 * A callback that receives either a task result or a settings result from SDK work.
 */
package com.lanrilor.sdk.context;

import com.lanrilor.core.task.TaskResult;
import com.lanrilor.sdk.configuration.SettingsAccessor;

/**
 * @exclude
 */
public interface SDKTaskListener {
    void onTaskResult(TaskResult result);

    void onConfigurationResult(SettingsAccessor result);
}
