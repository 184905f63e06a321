/*
 * Callback given to ConfigurationContext.registerListener that receives a set of setting keys.
 */
package com.lanrilor.sdk.configuration;

import java.util.Set;

public interface SettingsKeysListener {

    void onSettingsKeys(final Set<String> keys);
}
