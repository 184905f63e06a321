/*
 * Stores one category of settings as rows behind a content provider, and supplies the delete,
 * insert, query and clear operations that the SecurePreferenceStore base class builds on. Every
 * operation filters or tags rows by the settingsCategory column. Two instances with different
 * categories can therefore share the same contentUri table without seeing each other's keys.
 */
package com.lanrilor.sdk.context;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.lanrilor.storage.SettingsDbSchema;
import com.lanrilor.util.Logger;

class AppSharedPreferences extends SecurePreferenceStore {

    protected AppSharedPreferences() { super(); this.category = null; }

    public AppSharedPreferences(final Context context) {
        this(context, "app");
    }

    public AppSharedPreferences(final Context context, final String category) {
        super(2, context, category);
    }

    @Override
    protected ContentProviderOperation.Builder newDeleteOperation(final String key) {
        // The selection arguments are bound in category-then-key order, so the schema's where
        // clause must place its two placeholders the same way.
        return ContentProviderOperation.newDelete(contentUri).withSelection(SettingsDbSchema.categoryKeyWhereClause, new String[] {category, key});
    }

    @Override
    protected ContentProviderOperation.Builder newInsertOperation(final String key, final String value) {
        return ContentProviderOperation.newInsert(contentUri)
                .withValue("settingsCategory", category)
                .withValue(SettingsDbSchema.keyColumn, key)
                .withValue(SettingsDbSchema.valueColumn, value);
    }

    @Override
    protected Cursor queryCategory() {
        return context.getContentResolver().query(contentUri, projection, "settingsCategory = ?", new String[]{category}, null);
    }

    @Override
    protected int clearAll() {
        Logger.debug("AppSharedPreferences", "delete all settings for category " + category);
        // Returns the number of rows the resolver removed, so zero means the category held no
        // settings.
        return context.getContentResolver().delete(contentUri, "settingsCategory = ?", new String[]{category});
    }
}
