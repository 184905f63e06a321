/*
 * Alias of ConfigurationContext that both settings store types extend.
 */
package com.lanrilor.sdk.configuration;

public interface SettingsAccessor extends ConfigurationContext {
}
