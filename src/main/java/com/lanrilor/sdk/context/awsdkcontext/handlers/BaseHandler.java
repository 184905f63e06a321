/*
 * Runs SDK setup as a chain of steps. Each handler is linked to the next with setNext, does its
 * work in process and hands the shared SDKDataModel on by calling proceed. notifyStep reports
 * progress and records a start time, and proceed turns that time into a logged duration before
 * passing control on. Each handler creates its own AWSdkContextOps client for server calls.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;

public abstract class BaseHandler{

    private long startTime;
    protected BaseHandler next;
    protected AWSdkContextOps authClient = new AWSdkContextOps();


    /**
     * Returns this handler, not ch, so setup calls can be chained on one object; calling setNext
     * again on the same handler replaces the link.
     */
    public BaseHandler setNext(BaseHandler ch){
        next = ch;
        return this;
    }
    public abstract void process(SDKDataModel dataModel);

    public void proceed(SDKDataModel data){
        // startTime stays 0 unless notifyStep found a listener. The gap is converted from
        // milliseconds to seconds, so 2500 ms is logged as 2.5.
        if(startTime != 0) {
            double endTime = (System.currentTimeMillis() - startTime)/1000.00;
            Logger.debug(tag,"login time take by " + this.getClass().getSimpleName() + " is " + endTime + " seconds");
        }
        // When next is null the chain ends here and the timer is not reset.
        if(next != null){
            startTime = 0;
            next.process(data);
        }
    }

    // reports this step to the progress listener, if any, and starts timing it
    protected void notifyStep(SDKDataModel data){
        ProgressListener statesListener = data.getState();
        if(statesListener != null){
            int step = data.getAttemptCount();
            // The total is one more than the attempt limit, so a limit of 4 gives 5 steps; the
            // same total is stored as the model's max length.
            int totalSteps = data.getAttemptLimit() + 1;
            data.setMaxLength(totalSteps);
            statesListener.onProgress(step, totalSteps,this.getClass().getName());
            startTime = System.currentTimeMillis();
        }
    }

    private final String tag = "SDKBaseHandler";

    /**
     * Told about each step of a chain: the step reached, the step count and a message.
     */
    public interface StepListener {
        void onStep(int step, int max, String message);
    }

    public interface ProgressListener {
        void onProgress(int step, int totalSteps, String handlerName);
    }



}
