package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;

/**
 * Base for handlers that hand a numbered step to a listener before the chain continues.
 * By default, running the step again just continues the chain.
 */
public abstract class BaseStepHandler extends BaseHandler implements HandlerStep {

    protected StepListener listener;
    /**
     * Subclasses must set this in process before handing off a step, because run continues with
     * it.
     */
    protected SDKDataModel model;

    public BaseStepHandler(StepListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        proceed(model);
    }

    public interface StepListener {
        /**
         * currentStep is the handler to run when the numbered step finishes.
         */
        void onStep(int nextStep, HandlerStep currentStep);

        void onStepWithData(int nextStep, HandlerStep currentStep, Object data);
    }
}
