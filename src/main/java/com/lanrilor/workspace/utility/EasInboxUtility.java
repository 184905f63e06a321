package com.lanrilor.workspace.utility;

import android.os.Build;

import com.lanrilor.email.configuration.EmailConfigurationHelper;

/**
 * Decides which mail client takes an Exchange (EAS) or Lotus Notes profile.
 */
public final class EasInboxUtility
{
    private EasInboxUtility()
    {
    }

    /** The company inbox runs from Android 4.0 (API 14) on. */
    public static boolean isLanriLorInboxSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * True when the Lotus Notes profile is left to the Traveler client rather than the company
     * inbox: the inbox is not supported or not installed.
     */
    public static boolean disableLotusNotesInbox()
    {
        return !isLanriLorInboxSupported() || !EmailConfigurationHelper.isEmailInstalled();
    }
}
