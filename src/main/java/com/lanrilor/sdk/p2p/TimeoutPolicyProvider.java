/*
 * Lazily creates one process-wide DefaultTimeoutPolicy; only the first caller's context is used,
 * and later contexts are ignored.
 */
package com.lanrilor.sdk.p2p;

import android.content.Context;

public class TimeoutPolicyProvider {

    private static TimeoutPolicy instance = null;

    public static synchronized TimeoutPolicy getInstance(Context context) {
        if(instance == null) {
            instance = new DefaultTimeoutPolicy(context);
        }
        return instance;
    }
}
