/*
 * Wraps a map of named values, read one key at a time through getValue.
 */
package com.lanrilor.sdk.configuration;

import java.util.Map;

public final class SettingsValues {
    private Map<String, Object> values;

    public Object getValue(String key){
        return values.get(key);
    }
}
