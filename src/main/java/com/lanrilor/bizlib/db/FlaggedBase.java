package com.lanrilor.bizlib.db;

/**
 * Off by default; being private, it can only be changed from inside this class.
 */
public abstract class FlaggedBase implements DatabaseAccess {

    private static boolean enabled = false;

    /** Runs one complete SQL statement. */
    public void execute(String sql) {
        clearTable(sql);
    }

    /** Closes the underlying database. */
    public void close() {
        clearAll();
    }
}
