package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

/**
 * Resumes a handler once the step it handed to its listener is done.
 */
public interface HandlerStep {
    /**
     * Called by the listener once its step is done. Implementations either continue or repeat
     * their work.
     */
    void run();
}
