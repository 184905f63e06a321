/*
 * Keeps one DatabaseAccessor per implementation key and closes them all when the SDK state changes
 * to IDLE. The private constructor registers the singleton with SDKContextHolder's state manager,
 * so the first getInstance call connects it to state changes. getDatabase creates an accessor for
 * key 1 or 2 on first request and returns that same instance until closeAll or closeAndDeleteAll
 * clears the map. Each method that touches the map synchronizes on the singleton.
 */
package com.lanrilor.storage.databases;

import android.content.Context;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class DatabaseManager implements SDKContext.State.StateListener {
    private static DatabaseManager instance;
    /**
     * Keyed by the impl argument of getDatabase, so it holds at most two entries.
     */
    private Map<Integer, DatabaseAccessor> databases = new HashMap<>(2);

    private DatabaseManager() {
        SDKContextHolder.getInstance().getStateManager().addStateListener(this);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }

        return instance;
    }

    /**
     * Returns the cached accessor when one exists and otherwise creates and caches it. For
     * example, impl 2 yields an UnsecureDatabase on awsdk2.db. After closeAll, the next call
     * builds a fresh instance.
     */
    public synchronized DatabaseAccessor getDatabase(Context context, int impl) {
        DatabaseAccessor db = databases.get(impl);
        if (db == null) {
            switch (impl) {
                case 1:
                    db = new SecureDatabase(context);
                    databases.put(impl, db);
                    break;
                case 2:
                    db = new UnsecureDatabase(context);
                    databases.put(impl, db);
                    break;
                default:
                    // Any key other than 1 or 2 throws, and nothing is cached.
                    throw new RuntimeException("no db impl found");
            }
        }

        return db;
    }

    public synchronized void closeAndDeleteAll(Context context) {
        // The finally block still deletes the files and empties the cache if a close2 call throws.
        // The exception then propagates after that cleanup.
        try {
            //Close all databases
            for (DatabaseAccessor db : databases.values()) {
                db.close2();
            }
        } finally {
            // awsdk.db is passed to FileUtils.zeroizeFile with its current length before it is
            // deleted. awsdk2.db, the file UnsecureDatabase opens, is only deleted.
            File database = context.getDatabasePath("awsdk.db");
            FileUtils.zeroizeFile(database.getAbsolutePath(), database.length());
            context.deleteDatabase("awsdk.db");
            context.deleteDatabase("awsdk2.db");
            databases.clear();
        }
    }

    @Override
    public void onStateChanged(SDKContext.State newValue) {
        if (newValue == SDKContext.State.IDLE) {
            //close databases when the SDK goes idle
            closeAll();
        }
    }

    /**
     * Close all databases and drop the cached instances.
     */
    public synchronized void closeAll() {
        // Emptying the map in finally means a close failure never leaves a stale accessor behind,
        // so the next getDatabase call reopens from scratch.
        try {
            //Close all databases
            for (DatabaseAccessor db : databases.values()) {
                db.close2();
            }
        } finally {
            databases.clear();
        }
    }
}
