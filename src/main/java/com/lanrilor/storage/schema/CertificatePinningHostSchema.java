/*
 * Holds the column names and the create statement for CertificatePinningHost. The host column is
 * UNIQUE, so each host can appear in at most one row.
 */
package com.lanrilor.storage.schema;

public class CertificatePinningHostSchema {
    public static String idColumn = "_id";
    public static String hostColumn = "host";

    public static final String createTableSql =
            "create table CertificatePinningHost(" +
                    idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    hostColumn + " TEXT UNIQUE NOT NULL" +
                    ");";
}
