/*
 * Lets an implementer receive a settings result as a Bundle, with its org_id, configType and
 * package name.
 */
package com.lanrilor.sdk.configuration;

import android.os.Bundle;

public interface SettingsCallback {

    public void onSettingsResult(ConfigurationContext context, Bundle data,
                                 String org_id, String configType, String packageName);
}
