/*
 * Buffers preference changes and hands them to a SecurePreferenceStore in one batch on commit.
 * Every typed put is turned into a string set operation. A null string or null set becomes a
 * delete. Operations keep insertion order in a LinkedHashSet, and a clear request is carried as a
 * flag beside them. A commit passes the flag and a snapshot of the operations to the store, then
 * empties the editor so it can be reused.
 */
package com.lanrilor.sdk.context;

import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Editor of a {@link SecurePreferenceStore}: collects the changes and writes them on commit.
 */
public class SecurePreferencesEditor implements SharedPreferences.Editor {

    private final SecurePreferenceStore store;
    /**
     * Ordered so the store receives changes in the order they were made; equality of operations
     * comes from PreferenceOperation.
     */
    private final Set<PreferenceOperation> operations = new LinkedHashSet<>();
    /**
     * Set by clear() and sent with the batch, so the store decides how clearing and the queued
     * operations combine.
     */
    private boolean clear;

    public SecurePreferencesEditor(SecurePreferenceStore store) {
        this.store = store;
    }

    /**
     * Removing an equal operation first moves the re-added one to the end of the iteration order;
     * a plain add would keep the old position.
     */
    private synchronized SharedPreferences.Editor add(PreferenceOperation operation) {
        operations.remove(operation);
        operations.add(operation);
        return this;
    }

    @Override
    public synchronized SharedPreferences.Editor putString(String key, String value) {
        // A null value queues a delete instead of storing null, matching the SharedPreferences
        // rule that putString(key, null) removes the key.
        return add(value == null ? PreferenceOperation.delete(key) : PreferenceOperation.set(key, value));
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        // The set is stored as JSON array text, for example {"a","b"} becomes ["a","b"]; element
        // order follows the set's iterator.
        return putString(key, values == null ? null : new JSONArray(values).toString());
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        // Numbers and booleans are stored as their decimal or text form, for example putInt(k, 42)
        // stores "42".
        return putString(key, String.valueOf(value));
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        return putString(key, String.valueOf(value));
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        return putString(key, String.valueOf(value));
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        return putString(key, String.valueOf(value));
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        return add(PreferenceOperation.delete(key));
    }

    @Override
    public synchronized SharedPreferences.Editor clear() {
        clear = true;
        return this;
    }

    @Override
    public synchronized boolean commit() {
        // A copy is passed so clearing the buffer below cannot change what the store received; the
        // buffer is reset whatever the result.
        boolean result = store.apply(clear, new ArrayList<>(operations));
        operations.clear();
        clear = false;
        return result;
    }

    @Override
    public void apply() {
        // Runs the same synchronous commit on the caller's thread and drops its result.
        commit();
    }
}
