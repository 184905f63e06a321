/*
 * Runs SDK context work on the shared task queue and delivers its outcome to a ResultCallback.
 * Each task is both the Callable that the queue runs and the callback that submit registers on its
 * own future. Subclasses therefore only implement call() and build their return value with
 * createResult. A successful result pair is unpacked into the callback's int code and data. On
 * failure a LanriLorSDKException passes through unchanged, while any other exception is logged and
 * replaced by SDK_RES_UNEXPECTED_EXCEPTION.
 */
package com.lanrilor.sdk.context.awsdkcontext;

import android.util.Pair;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.task.TaskFuture;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;

import java.util.concurrent.Callable;

/**
 * Task submitted to the task queue by the SDK context ops, reporting its result
 * through a {@link AWSdkContextOps.ResultCallback}.
 */
abstract class SDKContextCallable implements TaskCallback<Pair<Integer, Object>>, Callable<Pair<Integer, Object>> {
    private final AWSdkContextOps.ResultCallback callback;

    SDKContextCallable(AWSdkContextOps.ResultCallback callback) {
        this.callback = callback;
    }

    public static TaskFuture<Pair<Integer, Object>> submit(SDKContextCallable task) {
        // Uses the queue name AWSDKContextCallable when no name is given.
        return submit(task, "AWSDKContextCallable");
    }

    public static TaskFuture<Pair<Integer, Object>> submit(SDKContextCallable task, String name) {
        TaskFuture<Pair<Integer, Object>> future = TaskQueueManager.getInstance().submit(name, task);
        future.addCallback(task);
        return future;
    }

    protected Pair<Integer, Object> createResult(int result, Object data) {
        return new Pair<>(result, data);
    }

    @Override
    public void onSuccess(Pair<Integer, Object> result) {
        callback.onSuccess(result.first, result.second);
    }

    @Override
    public final void onFailure(final Exception e) {
        if (e instanceof LanriLorSDKException) {
            callback.onFailure((LanriLorSDKException) e);
        } else {
            Logger.e("AWSDKContextCallable","unexpected exception for AW SDK context",e);
            callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_RES_UNEXPECTED_EXCEPTION));
        }
    }
}
