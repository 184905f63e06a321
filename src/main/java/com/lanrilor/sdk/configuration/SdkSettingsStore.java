/*
 * Marker type for the SDK settings store; it declares nothing beyond SettingsAccessor.
 */
package com.lanrilor.sdk.configuration;

public interface SdkSettingsStore extends SettingsAccessor {
}
