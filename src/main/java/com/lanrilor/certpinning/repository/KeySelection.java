/*
 * Selects key rows by key string, uppercasing it in the constructor so it matches the uppercase
 * form KeyRecord writes.
 */
package com.lanrilor.certpinning.repository;

import android.support.annotation.RestrictTo;

/**
 * @exclude
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class KeySelection implements Selection2 {
    final String key;

    public KeySelection(String key) {
        this.key = key.toUpperCase();
    }

    @Override
    public String whereClause() {
        return "key = ?";
    }

    @Override
    public String[] whereArgs() {
        return new String[]{key};
    }
}
