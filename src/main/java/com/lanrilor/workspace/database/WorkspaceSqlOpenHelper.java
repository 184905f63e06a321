/*
 * Opens the SQLCipher workspace database through a lazily created helper that loads the native
 * libraries first. After each keying, a hook runs SQLCipher's cipher_migrate until it reports
 * success once, and that success is remembered in shared preferences. A new database is filled by
 * migrating the legacy plain file when it exists, or otherwise by creating the version-4 tables;
 * onUpgrade applies version steps cumulatively. A static lock is offered for callers that
 * serialise their database work.
 */
package com.lanrilor.workspace.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.bizlib.db.SqlCipherLoader;
import com.lanrilor.util.Logger;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens LanriLorWorkspace2.db at schema version 4. It either builds the schema fresh or migrates
 * it from the legacy LanriLorWorkspace.db.
 */
public class WorkspaceSqlOpenHelper extends SQLiteOpenHelper {

	private static WorkspaceSqlOpenHelper instance;
	/**
	 * Shared by every instance. lockDatabase and unlockDatabase must be paired on the same thread,
	 * since a ReentrantLock unlocked by a thread that does not hold it throws
	 * IllegalMonitorStateException.
	 */
	private static final Lock lock = new ReentrantLock();

	/**
	 * Only the first call's context is used; later calls return the same helper.
	 */
	public synchronized static WorkspaceSqlOpenHelper getInstance(Context context){
		if(instance == null){
			SqlCipherLoader.loadLibs(context);
			instance = new WorkspaceSqlOpenHelper(context, "WSMainDBMigrationKey");
		}
		return instance;
	}
	private Context context;
	public WorkspaceSqlOpenHelper(final Context context, final String migrationKey) {
		super(context, "LanriLorWorkspace2.db", null, 4, new SQLiteDatabaseHook(){
			
			@Override
			public void preKey(SQLiteDatabase database) { }
			
			@Override
			public void postKey(SQLiteDatabase database) {
				SharedPreferences prefs = context.getSharedPreferences("sqlcipher_preferences", Context.MODE_PRIVATE);
				boolean migrated = prefs.getBoolean(migrationKey, false);
				if (!migrated) {
				    Cursor c = database.rawQuery("PRAGMA cipher_migrate;", new String[]{});

				    if (c.moveToFirst() && c.getInt(0) == 0) {
				        prefs.edit().putBoolean(migrationKey, true).commit();
				    } else {
				        Logger.error("SQLCipher migration failed.");
				    }
				    c.close();  
				}
			}});
		this.context = context;
		
	}

	private String getWorkspaceDbName(){
		return "LanriLorWorkspace2.db";

	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String oldDbPath = WorkspaceDatabaseUtils.toLegacyDbName(getWorkspaceDbName());
		Logger.info("DB Acessed workspace");
		// The legacy file is LanriLorWorkspace.db. After copying it, onUpgrade runs from that
		// file's stored version up to 4 to add what it lacks; a version-2 copy, for example, gains
		// AppUpdateAvailable and NotificationsIdTable. The legacy file is then deleted.
		if (WorkspaceDatabaseUtils.legacyDatabaseExists(context, oldDbPath)) {
			Logger.debug("Migrating LanrilorWorkspace.db to LanrilorWorkspace2.db");
			WorkspaceDatabaseUtils.migrateDatabase(context, db, oldDbPath);
			android.database.sqlite.SQLiteDatabase oldDb = WorkspaceDatabaseUtils.openLegacyDatabase(context, oldDbPath);
			onUpgrade(db, oldDb.getVersion(), 4);
			oldDb.close();
			context.deleteDatabase(oldDbPath);
		} else {
			// The base tables are created first and then altered with the same statements
			// onUpgrade uses, giving the version-4 schema directly.
			db.execSQL("CREATE TABLE AppCatalog (ID TEXT PRIMARY KEY, AppLabel TEXT, AppIconURL TEXT, AppIcon BLOB, AppPushMode TEXT, AppVersion TEXT, AppType TEXT, WebClipUrl TEXT, DownloadId INT DEFAULT -1);");

			db.execSQL("CREATE TABLE RegisteredApp (RegId INTEGER PRIMARY KEY AUTOINCREMENT, PackageId TEXT, AppUniqueId TEXT, Key TEXT);");

			db.execSQL("ALTER TABLE AppCatalog ADD COLUMN AddToHomeScreen TEXT");
			db.execSQL("ALTER TABLE AppCatalog ADD COLUMN AppUpdateAvailable INT DEFAULT 0");
			db.execSQL("CREATE TABLE NotificationsIdTable (NotificationId INTEGER PRIMARY KEY AUTOINCREMENT, PackageName TEXT);");
		}

	}

	/** {@inheritDoc} */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative: from 1 to 4 all three run, and from 3 to 4 only the notification
		// table is added. Each step adds a column or table that must not already exist, or execSQL
		// throws.
		Logger.info("Upgrading LanriLor Workspace database.");
		if (oldVersion <= 1 && newVersion >= 2) {
			String addNewColumNewCatalogSql = "ALTER TABLE AppCatalog ADD COLUMN AddToHomeScreen TEXT";
			db.execSQL(addNewColumNewCatalogSql);
			Logger.info("Upgraded from db version 1 to 2. Added Column AddToHomeScreen to appcatalog table.");
		}
		if (oldVersion <= 2 && newVersion >= 3) {
			String addNewColumnUpdateAvailable = "ALTER TABLE AppCatalog ADD COLUMN AppUpdateAvailable INT DEFAULT 0";
			db.execSQL(addNewColumnUpdateAvailable);
			Logger.info("Upgraded from db version less than equal to 2 to 3. Added Column AppUpdateAvailable to appcatalog table.");
		}
		if (oldVersion <= 3 && newVersion >= 4) {
			String createNewNotificationIdTable = "CREATE TABLE NotificationsIdTable (NotificationId INTEGER PRIMARY KEY AUTOINCREMENT, PackageName TEXT);";
			db.execSQL(createNewNotificationIdTable);
			Logger.info("Upgraded from db version less than equal to 3 to 4. Added notifications id sequence table.");
		}
	}

	public static void lockDatabase() {
          lock.lock();
	}

	public static void unlockDatabase() {
		lock.unlock();

	}
}
