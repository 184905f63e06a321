/*
 * Fills a condensed settings bundle for two special sections and leaves every other section
 * untouched. For the device-identifier section it stores this device's unique id under the setting
 * key. For certificate-alias it stores the bundle that the context's getBundleItem returns for the
 * setting value.
 */
package com.lanrilor.sdk.configuration;

import android.os.Bundle;

import com.lanrilor.core.LanriLorDevice;

public class DeviceSettingsHandler implements SettingsCallback {
    private static final String DEVICE_IDENTIFIER = "device-identifier";
    private static final String CERTIFICATE_ALIAS = "certificate-alias";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSettingsResult(ConfigurationContext settingsContext, Bundle condensedSettingsBundle, String sectionName, String settingKey, String settingValue) {
        if (DEVICE_IDENTIFIER.equals(sectionName)) {
            condensedSettingsBundle.putString(settingKey,
                    LanriLorDevice.getAwDeviceUid(settingsContext.getContext()));
        } else if (CERTIFICATE_ALIAS.equals(sectionName)) {
            condensedSettingsBundle.putBundle(settingKey, settingsContext.getBundleItem(settingValue));
        }
    }

}
