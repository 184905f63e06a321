package net.sqlcipher;

/**
 * Stand-in for the SQLCipher native library's in-memory cursor: the platform MatrixCursor (the
 * data is kept by the platform SQLite, unencrypted).
 */
public class MatrixCursor extends android.database.MatrixCursor implements Cursor {

    public MatrixCursor(String[] columnNames) {
        super(columnNames);
    }
}
