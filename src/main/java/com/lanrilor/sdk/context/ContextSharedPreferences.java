/*
 * Splits preference storage between two back ends. Keys that PreferenceKeys recognises go to a
 * platform SharedPreferences obtained in the constructor, and every other key goes to the
 * SecurePreferenceStore base. Reads check PreferenceKeys.isKnownKey on each call. edit returns a
 * DualPreferencesEditor built from both editors and the known key set, and getAll merges both
 * maps. Several platform calls are made through reflection, with method names produced by
 * StringDecoder. Exceptions from those calls are unwrapped and rethrown unchecked by sneakyThrow.
 */
package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.codec.StringDecoder;
import com.lanrilor.storage.DualPreferencesEditor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

class ContextSharedPreferences extends com.lanrilor.sdk.context.SecurePreferenceStore {

    /**
     * The platform store for known keys; it is assigned once in the constructor and not reassigned
     * in this class.
     */
    android.content.SharedPreferences sharedPreferences;

    ContextSharedPreferences(final android.content.Context context) {
        super(1, context);
        try {
            // Looks up a Context method taking a String and an int, by a name decoded at run time,
            // then invokes it with an empty name and mode 0; the result is cast to
            // SharedPreferences.
            Method method = Context.class.getMethod(StringDecoder.decode("", '\u00c2', 'H', '\0'), String.class, int.class);
            Object invocationResult;
            try {
                invocationResult = method.invoke(context, new Object[]{"", 0});
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the exception the invoked method
                // threw, not InvocationTargetException.
                throw e.getCause();
            }
            sharedPreferences = (SharedPreferences) invocationResult;
            // The known key set is initialised only after the platform store has been obtained, so
            // a failed lookup above leaves it uninitialised by this constructor.
            PreferenceKeys.initKeys();
        } catch (Throwable thrown) {
            // Checked exceptions such as NoSuchMethodException escape unchecked, so construction
            // fails without the constructor declaring them.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean contains(String key) {
        boolean result;

        // Known keys never fall back to the base store: if the platform store lacks the key, the
        // result is the platform default even when the base store holds that key.
        if (PreferenceKeys.isKnownKey(key)) {
            result = sharedPreferences.contains(key);
        } else {
            result = super.contains(key);
        }
        return result;
    }

    @Override
    public SharedPreferences.Editor edit() {
        try {
            // The base editor is created before the platform one; the platform editor comes from a
            // no-argument SharedPreferences method looked up by a decoded name.
            SharedPreferences.Editor superEditor = super.edit();
            SharedPreferences preferences = this.sharedPreferences;
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00f7', '\u00c0', '\0'));
            Object invocationResult;
            try {
                invocationResult = method.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            SharedPreferences.Editor sharedEditor = (SharedPreferences.Editor) invocationResult;
            Set<String> allowedKeys = PreferenceKeys.getKeys();
            // Both editors and the known key set are handed over together, and
            // DualPreferencesEditor decides how each change is split between them.
            DualPreferencesEditor dualEditor = new DualPreferencesEditor(superEditor, sharedEditor, allowedKeys);
            return dualEditor;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Map<String, String> getAll() {
        // The map returned by the base store is modified in place and returned.
        Map<String, String> map = super.getAll();
        // Platform entries are copied in last, so a key present in both stores ends up with the
        // platform value.
        map.putAll((Map<String, String>) sharedPreferences.getAll());
        return map;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        boolean result = defaultValue;

        if (PreferenceKeys.isKnownKey(key)) {
            result = sharedPreferences.getBoolean(key, defaultValue);
        } else {
            result = super.getBoolean(key, defaultValue);
        }
        return result;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        float result = defaultValue;

        if (PreferenceKeys.isKnownKey(key)) {
            result = sharedPreferences.getFloat(key, defaultValue);
        } else {
            result = super.getFloat(key, defaultValue);
        }
        return result;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        int result = defaultValue;

        if (PreferenceKeys.isKnownKey(key)) {
            result = sharedPreferences.getInt(key, defaultValue);
        } else {
            result = super.getInt(key, defaultValue);
        }
        return result;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        long result = defaultValue;

        if (PreferenceKeys.isKnownKey(key)) {
            result = sharedPreferences.getLong(key, defaultValue);
        } else {
            result = super.getLong(key, defaultValue);
        }
        return result;
    }

    @Override
    public String getString(String key, String defaultValue) {
        try {
            String result = defaultValue;

            if (PreferenceKeys.isKnownKey(key)) {
                SharedPreferences preferences = this.sharedPreferences;
                // Known string keys are read through a reflectively found SharedPreferences method
                // taking two Strings, called with the key and the default.
                Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u0090', '\0'), String.class, String.class);
                Object invocationResult;
                try {
                    invocationResult = method.invoke(preferences, new Object[]{key, defaultValue});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                result = (String) invocationResult;
            } else {
                result = super.getString(key, defaultValue);
            }
            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {

        Set<String> result = defValues;

        if (PreferenceKeys.isKnownKey(key)) {
            result = sharedPreferences.getStringSet(key, defValues);
        } else {
            result = super.getStringSet(key, defValues);
        }
        return result;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
