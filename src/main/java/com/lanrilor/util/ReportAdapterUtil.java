/*
 * Routes preference errors and warnings to the given context when it implements
 * PreferenceErrorListener; otherwise each message string is written to the debug log and the error
 * code is dropped.
 */
package com.lanrilor.util;

import android.content.Context;

import com.lanrilor.storage.PreferenceErrorListener;

public final class ReportAdapterUtil
{
    public static void reportErrors(Context context, PreferenceErrorListener.PreferenceErrorCode errorCode, String...
            stringArray)
    {
        if (context instanceof PreferenceErrorListener)
        {
            ((PreferenceErrorListener) context).reportError(errorCode, stringArray);
        }
        else
        {
            // A varargs parameter is still null when a caller passes an explicit null array, hence
            // the check.
            if (stringArray!= null)
            {
                for (String debugLine: stringArray)
                {
                    Logger.debug("ReportAdapterUtil", debugLine);
                }
            }
        }
    }

    public static void reportWarnings(Context context, PreferenceErrorListener.PreferenceErrorCode errorCode, String...
            stringArray)
    {
        // Warnings follow the same routing as errors, calling reportWarning instead.
        if (context instanceof PreferenceErrorListener)
        {
            ((PreferenceErrorListener) context).reportWarning(errorCode, stringArray);
        }
        else
        {
            if (stringArray!= null)
            {
                for (String debugLine: stringArray)
                {
                    Logger.debug("ReportAdapterUtil", debugLine);
                }
            }
        }
    }
}
