/*
 * Marker type for the app settings store; it adds no members to SettingsAccessor.
 */
package com.lanrilor.sdk.configuration;

public interface AppSettingsStore extends SettingsAccessor {

}
