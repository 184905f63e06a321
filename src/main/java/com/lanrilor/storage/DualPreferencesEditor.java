/*
 * Splits one preferences edit across two underlying editors. Each keyed call goes to the secure
 * editor when its key is in secureKeys, and to the default editor otherwise. apply, clear and
 * commit act on both editors. The key set is held by reference, so routing follows its contents at
 * the moment of each call.
 */
package com.lanrilor.storage;

import android.content.SharedPreferences;

import java.util.Set;

public class DualPreferencesEditor implements SharedPreferences.Editor {

    SharedPreferences.Editor defaultEditor;
    SharedPreferences.Editor secureEditor;
    Set<String> secureKeys;

    public DualPreferencesEditor(SharedPreferences.Editor defaultEditor, SharedPreferences.Editor secureEditor, Set<String> secureKeys) {
        this.defaultEditor = defaultEditor;
        this.secureEditor  = secureEditor;
        this.secureKeys = secureKeys;
    }

    /**
     * Membership alone decides the route. Any key absent from secureKeys, including one never
     * registered, lands in the default editor.
     */
    SharedPreferences.Editor selectEditor(String key) {
        if(secureKeys.contains(key)) return secureEditor;
        return defaultEditor;
    }

    @Override
    public void apply() {
        defaultEditor.apply();
        secureEditor.apply();
    }

    @Override
    public SharedPreferences.Editor clear() {
        defaultEditor.clear();
        secureEditor.clear();
        return this;
    }

    @Override
    public boolean commit() {
        // Each commit runs on its own line before the results are combined, so the default editor
        // still commits when the secure one fails. The result is true only if both commits
        // succeed.
        boolean secureStatus = secureEditor.commit();
        boolean defaultStatus = defaultEditor.commit();
        return (secureStatus && defaultStatus);
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return selectEditor(key).putBoolean(key, value);
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        return selectEditor(key).putFloat(key, value);
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        return selectEditor(key).putInt(key, value);
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return selectEditor(key).putLong(key, value);
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        return selectEditor(key).putString(key, value);
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        return selectEditor(key).putStringSet(key, values);
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        return selectEditor(key).remove(key);
    }
}
