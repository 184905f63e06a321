package com.lanrilor.sdk.context.awsdkcontext.chains;

import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;

/**
 * Supplies the context and settings used by the login chain handlers
 */
public interface SessionListener extends ChainCallbacks.Listener, AWSdkContextOps.IntentProvider {
}
