/*
 * Gives three names for one connectivity check: each returns what
 * NetworkUtility.isNetworkConnected reports for the context, so callers get the same answer
 * whichever they use.
 */
package com.lanrilor.core;

import android.content.Context;

import com.lanrilor.util.NetworkUtility;

/**
 * Connectivity checks; all of them ask {@link NetworkUtility#isNetworkConnected(Context)}.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtility.isNetworkConnected(context);
    }

    public static boolean isConnected(Context context) {
        return NetworkUtility.isNetworkConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtility.isNetworkConnected(context);
    }
}
