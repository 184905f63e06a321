package com.lanrilor.sdk.configuration;

/**
 * Implemented by the Application object in the client app to supply
 * the values used when the settings are being fetched.
 */

public interface ConfigurationProvider {
    /**
     * @return The ConfigTypeId used when fetching the SDK settings.
     */
    String getConfigTypeId();

    /**
     * @return SettingsCallback entity
     */
    SettingsCallback getSettingsHandler();

    /**
     * @return SettingsValues object
     */
    SettingsValues getSettingsValues();

    /**
     * @return config type used when fetching the app settings
     */
    String getSettingsData();
}
