package net.sqlcipher;

/**
 * Stand-in for the SQLCipher native library's cursor type: the data is kept by the platform
 * SQLite, unencrypted, so its cursors serve as they are.
 */
public interface Cursor extends android.database.Cursor {
}
