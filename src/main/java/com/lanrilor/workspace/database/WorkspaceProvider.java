/*
 * Supplies the database handle for a LanrilorProvider subclass, keeping one FlaggedBase that is
 * reopened through DatabaseAccess when it is missing or the stored key in WorkspacePreferences is
 * null. getDatabase serializes this with both synchronized and AbstractSQLDBHelper's lock, and a
 * file that cannot be decrypted is deleted and opened once more. The database counts as ready when
 * ApplicationStateManager.isLocked() returns true.
 */
package com.lanrilor.workspace.database;

import com.lanrilor.bizlib.db.AbstractSQLDBHelper;
import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.data.content.LanrilorProvider;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.state.ApplicationStateManager;

import android.database.sqlite.SQLiteException;

public class WorkspaceProvider extends LanrilorProvider
{
    @Override
    public synchronized FlaggedBase getDatabase() 
    {
        FlaggedBase localDBManager ;
        try{
            AbstractSQLDBHelper.lock();
            // database is the inherited field; while the key stays null, every call closes it and
            // opens a new handle.
            if((database == null || WorkspacePreferences.getInstance().getDbHashcode() == null)){
                if(database != null){
                    database.close();
                }
                localDBManager = waitForDbDelete();
                database = localDBManager;
            }
            localDBManager =  database;
        }finally {
            AbstractSQLDBHelper.unlock();
        }
        return localDBManager;
    }
    
    @Override
    public void openDatabase(){
        // Only initializes WorkspaceDatabaseUtils; the handle itself is opened on demand in
        // getDatabase.
        WorkspaceDatabaseUtils.initialize(getContext());
    }

    @Override
    protected boolean isDbReady() {
        return ApplicationStateManager.getInstance().isLocked();
    }

    /**
     * Opens through DatabaseAccess; on the "file is encrypted or is not a database" error it
     * deletes the file and opens once more, letting a second failure or any other SQLiteException
     * propagate.
     */
    private FlaggedBase waitForDbDelete(){
        FlaggedBase db = null;
        try {
            Logger.debug("WorkspaceProvider --> getDatabaseInstance ");
            db = DatabaseAccess.getInstance().openDatabase();
        } catch(SQLiteException ex) {
            if(!ex.getMessage().contains("file is encrypted or is not a database")) {
                throw ex;
            } else {
                Logger.debug("WorkspaceProvider --> getDatabaseInstance file is encrypted  Exception. removing db file "  + DatabaseAccess.getInstance().deleteDatabase());
                db = DatabaseAccess.getInstance().openDatabase();
            }
        }
        return db;
    }
}
