package com.lanrilor.sdk.context.awsdkcontext.chains;

import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;

/**
 * Callback definitions
 */
public class ChainCallbacks {
    /**
     * Combines settings source and init params into one type for SessionListener.
     */
    public static interface Listener extends AWSdkContextOps.SettingsSource, AWSdkContextOps.SdkInitParams {
        /** The callback the login chain reports through; the application may wrap it, by default it is used as is. */
        default AWSdkContextOps.ResultCallback wrapCallback(AWSdkContextOps.ResultCallback callback) {
            return callback;
        }
    }
}
