package com.lanrilor.workspace.database;

import com.lanrilor.bizlib.db.AbstractSQLDBHelper;

public class DatabaseAccess {
	
	/**
	 * Returns the shared WorkspaceDatabaseManager singleton under the generic helper type.
	 */
	public static AbstractSQLDBHelper getDatabaseManager(){
		return WorkspaceDatabaseManager.getInstance();
	}
	

}
