package net.sqlcipher.database;

/**
 * Stand-in for the SQLCipher native library's key hook: the data is kept by the platform SQLite,
 * unencrypted (the password is accepted and not applied), so the open helper never runs the hook.
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
