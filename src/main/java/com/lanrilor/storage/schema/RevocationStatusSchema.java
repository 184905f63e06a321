/*
 * Defines the RevocationStatus table, which UnsecureDatabase creates both in new files and in the
 * version 3 upgrade. Each column name is exposed as a field so code that queries the table can use
 * it.
 */
package com.lanrilor.storage.schema;

public class RevocationStatusSchema {
    public static String idColumn = "_id";
    public static String sha1AliasColumn = "sha1Alias";
    public static String subjectColumn = "subject";
    public static String nextUpdateColumn = "nextUpdate";
    public static String revocationStatusColumn = "revocationStatus";
    public static String nonceVerifiedColumn = "nonceVerified";
    public static String responseVerificationColumn = "responseVerification";
    public static String retryCountColumn = "retryCount";

    /**
     * Built once at class initialization from the column fields, so reassigning a non-final name
     * later does not change this statement. Every column except _id is NOT NULL, so an insert must
     * supply all seven values.
     */
    public static final String createTableSql =
            "create table RevocationStatus(" +
                    idColumn + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    sha1AliasColumn + " TEXT NOT NULL, " +
                    subjectColumn + " TEXT NOT NULL, " +
                    nextUpdateColumn + " INTEGER NOT NULL, " +
                    revocationStatusColumn + " INTEGER NOT NULL," +
                    nonceVerifiedColumn + " INTEGER NOT NULL," +
                    responseVerificationColumn + " INTEGER NOT NULL," +
                    retryCountColumn + " INTEGER NOT NULL" +
                    ");";
}
