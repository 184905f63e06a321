/*
 * Keeps one database helper for the whole process, built on the shared provider base, plus a
 * static lock that callers hold while they open or replace the database.
 */
package com.lanrilor.workspace.database.insecure;

import android.content.Context;

import com.lanrilor.bizlib.database.schema.SecureDatabaseProvider;

import java.util.concurrent.locks.ReentrantLock;

public class WorkspaceDatabaseHelper extends SecureDatabaseProvider {

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static WorkspaceDatabaseHelper instance = null;
    /**
     * Reentrant, so a thread that already holds it may lock again, but each lock call needs a
     * matching unlock.
     */
    private static ReentrantLock dbLock = new ReentrantLock();

    private WorkspaceDatabaseHelper(Context context) {
        super(context);
    }

    public static synchronized WorkspaceDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WorkspaceDatabaseHelper(context);
        }
        return instance;
    }

    public static void lock() {
        dbLock.lock();
    }

    public static void unlock() {
        dbLock.unlock();
    }

}
