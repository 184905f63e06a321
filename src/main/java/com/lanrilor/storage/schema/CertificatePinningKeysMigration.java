/*
 * Lists the SQL that UnsecureDatabase runs, in order, when upgrading version 1 to version 2.
 */
package com.lanrilor.storage.schema;

public class CertificatePinningKeysMigration {
    public static final String[] alterStatements = {
            "ALTER TABLE CertificatePinningKeys ADD COLUMN cert BLOB;"
    };

}
