/*
 * Contract for a settings store. It reads string, numeric, boolean and bundle values by key, lists
 * named locations, accepts new settings data through updateSettings or reload, saves raw app
 * settings, and exposes the Android Context. SettingsFetchHelper passes each fetched payload to
 * updateSettings, and DeviceSettingsHandler reads bundles and the Context through it.
 */
package com.lanrilor.sdk.configuration;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public interface ConfigurationContext {
    String getStringSetting(String name, String defaultValue);

    ArrayList<NamedLocation> getAllSettings();

    void registerListener(SettingsKeysListener keysListener);

    void saveAppSettings(String settings);

    @Deprecated
    int getSettingsCount();

    @Deprecated
    String getStringValue(String key, String defaultValue);

    @Deprecated
    int getIntValue(String key, String defaultValue);

    @Deprecated
    boolean getBooleanValue(String key, String defaultValue);

    @Deprecated
    long getLongValue(String key, String defaultValue);

    Bundle getBundleValue(String values);

    Bundle getBundleSection(String values);

    Bundle getBundleItem(String group);

    /**
     * @param settingsData setting data
     */
    void updateSettings(String settingsData);

    void reload();

    void removeSetting(String path);

    /**
     * @return context
     */
    Context getContext();
}
