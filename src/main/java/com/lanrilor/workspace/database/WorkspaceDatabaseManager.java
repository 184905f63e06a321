/*
 * Single SqlCipherDbHelper for the workspace database, created on the first call of the
 * synchronized getInstance. Both preparation hooks run WorkspaceDatabaseUtils.initialize, which
 * creates the database password once. The password is saved to and read from WorkspacePreferences
 * as the DB hashcode, and schema upgrades are handed to ProfileDatabaseManager.
 */
package com.lanrilor.workspace.database;

import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.db.SqlCipherDbHelper;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.WorkspacePreferences;

public class WorkspaceDatabaseManager extends SqlCipherDbHelper
{

    private static WorkspaceDatabaseManager instance;

    private WorkspaceDatabaseManager()
    {
        super(WorkspaceApp.getInstance());
    }


    public static synchronized WorkspaceDatabaseManager getInstance()
    {
        if (instance == null)
        {
            instance = new WorkspaceDatabaseManager();
        }
        return instance;
    }

    /**
     * prepareDb2 and prepareNewDb2 make the same call, so initialize must stay repeatable; it acts
     * only while no hashcode is stored.
     */
    @Override
    protected void prepareDb2()
    {
        WorkspaceDatabaseUtils.initialize(WorkspaceApp.getInstance());
    }

    @Override
    protected void prepareNewDb2()
    {
        WorkspaceDatabaseUtils.initialize(WorkspaceApp.getInstance());
    }

    @Override
    public void savePassword(String password)
    {
        WorkspacePreferences.getInstance().setDbHashcode(password);
    }

    @Override
    public String getPassword()
    {
        return WorkspacePreferences.getInstance().getDbHashcode();
    }

    @Override
    public ProfileAdapter getUpgradeHandler()
    {
        return ProfileDatabaseManager.getInstance();
    }
}
