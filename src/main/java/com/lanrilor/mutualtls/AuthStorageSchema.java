/*
 * Names the columns of the SQLite table ClientTLSAuthStorageSchema, which holds one row per
 * certificate alias with its two renewal settings, and the statement that creates that table.
 */
package com.lanrilor.mutualtls;

public class AuthStorageSchema {

    public static String idColumn = "_id";
    public static String aliasColumn = "alias";
    public static String rotateBeforeExpiryColumn = "rotateCertB4ExpMillis";
    public static String rotatePercentageColumn = "rotatePercentage";

    /**
     * The SQL is built once, when the class loads, from the column fields; alias is unique and ON
     * CONFLICT REPLACE makes a second row for an existing alias overwrite the first.
     */
    public static final String CREATE_TABLE_SQL = "create table ClientTLSAuthStorageSchema(" +
            AuthStorageSchema.idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            AuthStorageSchema.aliasColumn + " TEXT NOT NULL, " +
            AuthStorageSchema.rotateBeforeExpiryColumn + " INTEGER NOT NULL, " +
            AuthStorageSchema.rotatePercentageColumn + " INTEGER NOT NULL, " +
            "UNIQUE(" + AuthStorageSchema.aliasColumn + ") ON CONFLICT REPLACE" + ");";
}
