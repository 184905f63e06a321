package com.lanrilor.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Facts about apps and starting their services.
 */
public final class AppUtils {

    /** Packages of the product's own apps. */
    private static final String[] LANRILOR_PACKAGES = {
            "com.lanrilor.androidagent", "com.lanrilor.contentlocker", "com.lanrilor.browser",
            "com.lanrilor.email", "com.lanrilor.chat", "com.lanrilor.workspace", "com.lanrilor.tunnel",
            "com.lanrilor.androidvideo", "com.lanrilor.lockdown.launcher", "com.lanrilor.display"
    };

    private AppUtils() {
    }

    /** The product's own app packages. */
    public static String[] getLanriLorPackages() {
        return LANRILOR_PACKAGES.clone();
    }

    /** Packages the agent manages as pre-configured apps: the product's own apps. */
    public static String[] getAllowedPackages() {
        return LANRILOR_PACKAGES.clone();
    }

    /** The version name of the installed package, or null when it is not installed. */
    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The API level whose behaviour applies to this app: the lower of the platform's level and the
     * app's target level.
     */
    public static int getApiLevel(Context context) {
        return Math.min(Build.VERSION.SDK_INT, context.getApplicationInfo().targetSdkVersion);
    }

    /** Starts the service; null when the platform refuses it (e.g. a background start). */
    public static ComponentName startService(Context context, Intent intent) {
        try {
            return context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            Logger.error("AppUtils", "startService refused for " + intent, e);
            return null;
        }
    }
}
