/*
 * Holds the table-creation, index, migration and where-clause SQL for three settings tables, all
 * built from shared key and value column names.
 */
package com.lanrilor.storage;

public class SettingsDbSchema {

    /**
     * These two names are not final, but the clauses and statements below copy their values when
     * the class initializes.
     */
    public static String keyColumn = "settingsKey";
    public static String valueColumn = "settingsValue";

    public static final String keyWhereClause = keyColumn + "=?";

    public static final String categoryKeyWhereClause = "settingsCategory = ? AND " + SettingsDbSchema.keyColumn + " = ?";
    public static final String keyLikeClause = keyColumn + " LIKE ?";

    public static final String sdkSettingsTableSql = "create table sdkSettingsTable(_id INTEGER PRIMARY KEY AUTOINCREMENT , "+keyColumn+" TEXT NOT NULL  UNIQUE,"+valueColumn+" TEXT NOT NULL );";
    /**
     * Unlike the other two tables, rows here are unique per category and key pair. Inserting an
     * existing pair replaces the old row.
     */
    public static final String appSettingsTableSql = "CREATE TABLE appSettingsTable(" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT , " +
            "settingsCategory TEXT DEFAULT 'app', " +
            keyColumn + " TEXT NOT NULL, "+valueColumn+" TEXT, " +
            "UNIQUE(settingsCategory, " + keyColumn + ") ON CONFLICT REPLACE" +
            ");";

    public static final String[] appSettingsIndexSql = new String[] {
            "CREATE INDEX idx_name_key on appSettingsTable(" + keyColumn + ");"
    };

    /**
     * Runs in order: rename the old table, create the new one, copy ids, keys and values, then
     * drop the renamed copy. Copied rows take the default category 'app'.
     */
    public static final String[] appSettingsMigrationSql = new String[]{
            "ALTER TABLE appSettingsTable RENAME TO tmp_appSettingsTable;",
            SettingsDbSchema.appSettingsTableSql,
            "INSERT INTO appSettingsTable (_id, " + keyColumn + ", " + valueColumn + ") SELECT _id, " + keyColumn + ", " + valueColumn + " FROM tmp_appSettingsTable;",
            "DROP TABLE tmp_appSettingsTable;"
    };

    public static final String credentialTableSql = "create table credentialTable(_id INTEGER PRIMARY KEY AUTOINCREMENT , "+keyColumn+" TEXT NOT NULL  UNIQUE,"+valueColumn+" TEXT NOT NULL );";

}
