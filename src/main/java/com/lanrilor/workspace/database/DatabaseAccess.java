package com.lanrilor.workspace.database;

import com.lanrilor.bizlib.db.AbstractSQLDBHelper;
import com.lanrilor.bizlib.db.FlaggedBase;

public class DatabaseAccess {

	private static final DatabaseAccess instance = new DatabaseAccess();

	public static DatabaseAccess getInstance() {
		return instance;
	}

	/** Opens the encrypted workspace database. */
	public FlaggedBase openDatabase() {
		return getDatabaseManager().getDatabase();
	}

	/** Deletes the encrypted workspace database file; false when nothing was deleted. */
	public boolean deleteDatabase() {
		return getDatabaseManager().deleteDatabase();
	}
	
	/**
	 * Returns the shared WorkspaceDatabaseManager singleton under the generic helper type.
	 */
	public static AbstractSQLDBHelper getDatabaseManager(){
		return WorkspaceDatabaseManager.getInstance();
	}
	

}
