/*
 * Hands out the workspace's open database handle. getDatabase reuses the cached handle and opens a
 * new one through the singleton helper when there is none yet or the database file is no longer on
 * disk. The check and reopen run under the helper's static lock, which the finally block releases
 * even when opening throws.
 */
package com.lanrilor.workspace.database.insecure;

import android.content.Context;

import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.data.content.insecure.table.LanrilorOpenDbProvider;
import com.lanrilor.util.Logger;

public class WorkspaceOpenDbProvider extends LanrilorOpenDbProvider {
    @Override
    public void prepareDatabase() {


    }

    @Override
    public synchronized FlaggedBase getDatabase() {

        final Context context = getContext();
        try {
            WorkspaceDatabaseHelper.lock();
            if (dbHelper == null || !context.getDatabasePath("LanrilorOpenDb")
                    .exists()) {
                // Closes the old handle before replacing it, because the file behind it is gone.
                if (dbHelper != null) {
                    Logger.debug("WorkspaceOpenDbProvider", "getDatabase mDatabase closing");
                    dbHelper.close();
                }
                Logger.debug("WorkspaceOpenDbProvider", "getDatabase  getWritableDatabase");
                dbHelper = WorkspaceDatabaseHelper.getInstance(context).openDatabase();
            }
        } finally {
            WorkspaceDatabaseHelper.unlock();
        }

        return dbHelper;
    }
}
