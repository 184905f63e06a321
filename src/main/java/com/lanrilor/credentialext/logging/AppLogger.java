/*
 * Static helper that sends an error message and its throwable to the Android log under a tag.
 */
package com.lanrilor.credentialext.logging;

import android.util.Log;

/** Logging of the credential extension. */
public final class AppLogger {
    private AppLogger() {
    }

    public static void errorTaggedWithCause(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }
}
