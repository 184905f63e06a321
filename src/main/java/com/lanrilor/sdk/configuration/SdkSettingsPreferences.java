package com.lanrilor.sdk.configuration;

import android.content.Context;

/**
 * The SDK settings store, kept in the secure preferences under "sdkSettings".
 */
public class SdkSettingsPreferences extends WorkspaceNotifier implements SdkSettingsStore {

    public SdkSettingsPreferences(Context context) {
        super(context, "sdkSettings");
    }
}
