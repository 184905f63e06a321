/*
 * Clears the device in a fixed order: console unenrollment, app clearing, then a clear that
 * depends on the given reason. The chain object is its own last step and reports code 0 with true
 * when reached. The handlers are never given the listener, so it hears only of a run that reaches
 * the end. Unlike the other chains here, the listener is held strongly.
 */
package com.lanrilor.sdk.context.awsdkcontext.chains;

import android.content.Context;

import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.AppClearHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ClearAppHandler;
import com.lanrilor.sdk.context.awsdkcontext.handlers.ConsoleUnEnrollHandler;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;

public class DeviceClearChain extends BaseHandler {

    private Context context;
    private SDKDataModel dataModel;
    private AWSdkContextOps.ResultCallback listener;
    private ClearReasonCode clearReason;


    public DeviceClearChain(Context context, SDKDataModel dataModel, AWSdkContextOps.ResultCallback listener, ClearReasonCode clearReason) {
        this.context = context;
        this.dataModel = dataModel;
        this.listener = listener;
        this.clearReason = clearReason;
    }

    public void start() {
        ConsoleUnEnrollHandler consoleUnEnrollHandler = new ConsoleUnEnrollHandler(context);
        ClearAppHandler clearAppHandler = new ClearAppHandler(context);
        AppClearHandler clearHandler = new AppClearHandler(context, clearReason);

        // The innermost setNext runs first, so the run order is unenrollment, app clearing,
        // reason-based clear, then this object's process.
        consoleUnEnrollHandler.setNext(clearAppHandler.setNext(clearHandler.setNext(this))).process(dataModel);
    }

    @Override
    public void process(SDKDataModel dataModel) {
        this.listener.onSuccess(0, true);
    }
}
