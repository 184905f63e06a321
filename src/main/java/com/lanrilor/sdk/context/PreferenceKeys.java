package com.lanrilor.sdk.context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keys that ContextSharedPreferences keeps in the plain store instead of the secure one, so that
 * they can be read before the crypto store is open. Cleared while a backup is restored, so every
 * key then goes to the secure store.
 */
public final class PreferenceKeys {

    private static final Set<String> KEYS = Collections.synchronizedSet(new HashSet<String>());

    private PreferenceKeys() {
    }

    public static void initKeys() {
        KEYS.add("host");
    }

    public static void clearKeys() {
        KEYS.clear();
    }

    public static boolean isKnownKey(String key) {
        return KEYS.contains(key);
    }

    public static Set<String> getKeys() {
        synchronized (KEYS) {
            return new HashSet<>(KEYS);
        }
    }
}
