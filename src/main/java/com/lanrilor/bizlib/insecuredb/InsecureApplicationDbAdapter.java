package com.lanrilor.bizlib.insecuredb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.appmanagement.ApplicationInformation;
import com.lanrilor.bizlib.appmanagement.ApplicationInformation.ApplicationState;
import com.lanrilor.bizlib.db.ApplicationDbAdapter;
import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.bizlib.db.SqlWhereClause;
import com.lanrilor.data.content.insecure.table.AppInfoTable;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Class InsecureApplicationDbAdapter.
 */
public final class InsecureApplicationDbAdapter implements InsecureDbAdapter
{	
	/**
	 * Adds the app to the database. If the app already exists, it updates the values.
	 * 
	 * @param app Application to add
	 */
	public synchronized void addApp(Context context,ApplicationInformation app) {
		Logger.enter("InsecureApplicationDbAdapter.addAppinfo");		
		// Synchronized so the existence check and the insert or update run as one step. The lock
		// is this instance only, and the factory returns a new adapter on each call.
		if (doesAppExist(context,app.getPackageName())) {
			Logger.debug(String.format("The package %s already exists, updating.", app.getPackageName()));
			updateApp(context,app);
		}
		else {
			insertApp(context,app);
		}
		
		Logger.exit("InsecureApplicationDbAdapter.addAppinfo");

	}
	
	
	/**
	 * Insert app into the insecure application table
	 * @param context The current context
	 * @param app Application to insert
	 */
	private void insertApp(Context context,ApplicationInformation app) {
		Logger.enter("InsecureApplicationDbAdapter.insertApp");
		try {			
			ContentValues cv = new ContentValues();
			cv.put("apppkgname", app.getPackageName());
			cv.put("apppublickey", app.getPublicKey());
			context.getContentResolver().insert(AppInfoTable.CONTENT_URI,cv);
		} finally {
			Logger.exit("InsecureApplicationDbAdapter.insertApp");
		}
	}
	
	
	/**
	 * Merges values from the database into the given application. In other words,
	 * this populates values that are missing from the given application object.
	 * @param context The current context
	 * @param app ApplicationInformation Application information
	 */
	private void mergeExisting(Context context,ApplicationInformation app) {
		
		// Rows marked Removed or MdmRemoved are never used as a source, so a removed app's old key
		// is not copied back.
		ApplicationInformation existing = getApp(context,app.getPackageName());
		
		if (existing != null 
				&& existing.getState() != ApplicationState.Removed
				&& existing.getState() != ApplicationState.MdmRemoved) 
		{
			String publicKey = app.getPublicKey();
			// Only null or empty values are filled in. A non-empty key from the caller always wins
			// over the stored one.
			if (publicKey == null || publicKey.length() == 0) {
				app.setPublicKey(existing.getPublicKey());
			}
			
			String params = app.getSettings();
			if (params == null || params.length() == 0) {
				app.setSettings(existing.getSettings());
			}
			
		}
	}
	
	/**
	 * Update app.
	 * 
	 * @param app
	 *            the app
	 */
	private void updateApp(Context context,ApplicationInformation app) {
		Logger.enter("InsecureApplicationDbAdapter.updateApp");	
		// Merge before building the values, so a caller with no key keeps the stored key instead
		// of writing null over it.
		mergeExisting(context,app);
		try {			
			ContentValues fieldValues = new ContentValues();
			fieldValues.put("apppublickey", app.getPublicKey());
			// Matches on package name, so every row with that name gets the same key.
			SqlWhereClause whereClause = new SqlWhereClause(
					SqlWhereClause.equalsPlaceholder("apppkgname"), app.getPackageName());
			
			Logger.debug("update where clause: " + whereClause.toString());
			
			long mRowsUpdated = context.getContentResolver().update(AppInfoTable.CONTENT_URI, fieldValues, whereClause.getWhereClause(), whereClause.getSelectArgs());
			if (mRowsUpdated != -1) {
				Logger.debug("Updated the application db", app.getPackageName());
			} else {
				Logger.error("Could not update the application:" + app.getPackageName() + " to db. Retcode: " + mRowsUpdated);
			}
		} finally {
			Logger.exit("InsecureApplicationDbAdapter.updateApp");
		}
	}


	/**
	 * Does app exist in the application db.
	 * 
	 * @param packagename
	 *            name of the package
	 * 
	 * @return true if app exists
	 */
	private boolean doesAppExist(Context context,String packagename) {
		Logger.enter("InsecureApplicationDbAdapter.doesAppExist");
		return getApp(context,packagename) != null;
	}
	
	
	/**
	 * Gets the app information from the DB
	 * @param packagename Name of the app
	 * @return Application information
	 */
	public ApplicationInformation getApp(Context context,String packagename) {
		Logger.enter("InsecureApplicationDbAdapter.getAppFromdb");
		// packagename must not be null. It is trimmed, so " com.example " looks up "com.example".
		List<ApplicationInformation> inml = queryApps(context,"apppkgname", packagename.trim());
		// With several matching rows, the first one after sorting is returned.
		return (inml != null && !inml.isEmpty()) ? inml.get(0)
				: null;

	}
	
	
	
	/**
	 * Gets the app information list from the db, no matter what the state is.
	 * 
	 * @return the app inf list
	 */
	public List<ApplicationInformation> getAppList(Context context) {
		Logger.enter("InsecureApplicationDbAdapter.getAppListFromdb");
		return queryApps(context,null, null);
	}
	
	
	
	/**
	 * Query Apps
	 * 
	 * @param context
	 *            The current context
	 * @param whereByField
	 *            Column to filter on, or null for all rows
	 * @param where
	 *            Value the column must equal, or null for all rows
	 * @return List of results
	 */
	public List<ApplicationInformation> queryApps(Context context,String whereByField, String where) {
		Logger.enter("InsecureApplicationDbAdapter.getAppListWithWhereClause");
		final List<ApplicationInformation> appList = new ArrayList<ApplicationInformation>();
		
		try {
		
			final Uri _uri = AppInfoTable.CONTENT_URI;
			final String[] projection = new String[] {
					"apppkgname",
					"apppublickey"} ;
			SqlWhereClause whereClause = new SqlWhereClause();
			// The filter applies only when both field and value are given. Otherwise every row is
			// returned.
			if (whereByField != null && where != null) {
				whereClause = new SqlWhereClause(SqlWhereClause.equalsPlaceholder(whereByField), where);
			}
			Cursor cur = context.getContentResolver().query(_uri, projection,whereClause.getWhereClause(),whereClause.getSelectArgs(),null);
			if (cur != null) {
				while (cur.moveToNext()) {
					int pkgNameColumnIndex = cur.getColumnIndex("apppkgname");
					int publickeyColumnIndex = cur.getColumnIndex("apppublickey");							

					String pkgName = cur.getString(pkgNameColumnIndex);
					String publicKey = cur.getString(publickeyColumnIndex);						

					// Only package name and public key are stored. The other fields are empty or
					// false, and the state is always Installed.
					ApplicationInformation appInfo = new ApplicationInformation(
							"",
							pkgName,												// Package Name
							ApplicationState.Installed.code,  	// Application's state
							"",
							false,
							false,
							publicKey,											// PublicKey
							"",
							"");
					appList.add(appInfo);
				}
				cur.close();
			}
		} catch (Exception ex) {
			// Errors are logged, not thrown. The rows read before the failure are still returned.
			Logger.error("There was an error parsing the AppInfo from the DB.",ex);
		} finally {
			Logger.exit("InsecureApplicationDbAdapter.getAppListWithWhereClause");
		}
		// Uses the natural ordering of ApplicationInformation, which decides what getApp treats as
		// first.
		Collections.sort(appList);
		return appList;
	}
	
	
	public void copyDataOnUpgrade(FlaggedBase dbOpenHelper,final Context context) {
		// Runs on the named task queue, so this returns before any row is copied. Each app goes
		// through addApp, so a rerun updates rows instead of duplicating them.
		TaskQueueManager.getInstance().submit("InsecureAdapter_Upgrade_Q",
				new Runnable() {
					
					@Override
					public void run() {
						try{
							ApplicationDbAdapter dbAdapter = new ApplicationDbAdapter(context);
							List<ApplicationInformation> apps = dbAdapter.getAppList();
							for(ApplicationInformation app : apps) {
								addApp(context,app);
							}
							Logger.debug("InsecureApplicationDbAdapter.copyDataOnUpgrade completed ");
						}catch(Exception ex){
							// A failure stops the copy, and the apps already added stay in the
							// table.
							Logger.error("InsecureApplicationDbAdapter.copyDataOnUpgrade exception ");
						}
					}
				});
		
	}
}
