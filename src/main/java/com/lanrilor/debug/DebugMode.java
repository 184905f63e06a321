/*
 * Caches, when init gets a non-null Context, whether the app is flagged debuggable and whether its
 * package is "com.lanrilor.core.test"; both read false until then. initAndLog also obtains the
 * RollingLogs instance.
 */
package com.lanrilor.debug;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.log.rolling.RollingLogs;

/**
 * Used to determine if the application is running in debug mode.
 */

public class DebugMode
{
    private static boolean debuggable = false;
    private static boolean testBuild = false;

    public static void init(Context context) {
        if(null != context) {
            debuggable = 0 != (context.getApplicationInfo().flags &
                    ApplicationInfo.FLAG_DEBUGGABLE);
            testBuild = context.getPackageName().equals("com.lanrilor.core.test");
        }
    }

    public static void initAndLog(Context context, DeviceConfig deviceConfig) {
        init(context);
        RollingLogs.getInstance(context, deviceConfig);
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static boolean isTestBuild() {
        return testBuild;
    }

    /**
     * Reads the debuggable flag afresh on each call and needs no init, but a null context throws
     * NullPointerException.
     */
    @Deprecated
    public static boolean checkDebuggable(Context context)
    {
        return 0 != (context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE);
    }

}
