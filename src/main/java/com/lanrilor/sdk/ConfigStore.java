package com.lanrilor.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Read-only switches and keys that the app integrating the SDK declares as meta-data of its
 * application element in the manifest.
 */
public final class ConfigStore {

    private final Bundle values;

    private ConfigStore(Bundle values) {
        this.values = values;
    }

    public static ConfigStore getInstance(Context context) {
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // no meta-data: every value takes its default
        }
        return new ConfigStore(metaData != null ? metaData : new Bundle());
    }

    /** Same store as {@link #getInstance(Context)}. */
    public static ConfigStore getPreferences(Context context) {
        return getInstance(context);
    }

    public static boolean isEnabled(Context context, String key) {
        return getInstance(context).getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return values.getBoolean(key, defaultValue);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : null;
    }
}
