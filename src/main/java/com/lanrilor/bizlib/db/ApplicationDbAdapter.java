package com.lanrilor.bizlib.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lanrilor.bizlib.appmanagement.ApplicationInformation;
import com.lanrilor.bizlib.insecuredb.InsecureApplicationDbAdapter;
import com.lanrilor.bizlib.insecuredb.InsecureDbAdapterFactory;
import com.lanrilor.bizlib.settings.AppInfoPersister;
import com.lanrilor.data.content.ApkInfoTable;
import com.lanrilor.data.content.AppInfoTable;
import com.lanrilor.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapter for the AppInfo table
 */
public class ApplicationDbAdapter {
    public static final String TAG = ApplicationDbAdapter.class.getSimpleName();
    /**
     * May be null; every use below checks for null first.
     */
    private final InsecureApplicationDbAdapter adapter;

    private Context context;
    // Listener Reference
    Hashtable<String, WeakReference<AppInfoPersister>> listeners;

    /**
     * Constructs an ApplicationDbAdapter
     *
     * @param context
     *        applications context
     */
    public ApplicationDbAdapter(Context context) {
        this.context = context;
        // Initialize the listener reference
        this.listeners = new Hashtable<String, WeakReference<AppInfoPersister>>();

        // The factory result is cast, so this throws ClassCastException if the factory returns
        // another adapter type for 2.
        this.adapter = (InsecureApplicationDbAdapter) InsecureDbAdapterFactory.create(2, context);
    }

    /**
     * Adds a new or updates an existing application in the DB
     *
     * @param newApp
     *        the application to add or update
     */
    public synchronized void addAppInfo(ApplicationInformation newApp) {
        Logger.enter("ApplicationDbAdapter.addAppinfo");

        // Only this instance's lock guards the check-then-write; other adapter instances on the
        // same table are not excluded.
        if (!doesAppExist(newApp.getPackageName())) {
            insertApp(newApp);
        } else {
            Logger.debug(String.format("The package %s already exists, updating.", newApp.getPackageName()));
            updateApp(newApp);
        }

        // The secondary adapter receives every add, after the main table has been written.
        if (adapter != null) {
            adapter.addApp(context, newApp);
        }

        Logger.exit("ApplicationDbAdapter.addAppinfo");
    }

    /**
     * Inserts an application into the DB
     *
     * @param newApp the application to insert
     */
    private void insertApp(ApplicationInformation newApp) {
        Logger.enter("ApplicationDbAdapter.insertApp");

        try {
            ContentValues values = new ContentValues();
            values.put("apppkgname", newApp.getPackageName());
            values.put("appdownloadpath", newApp.getApkPath());
            values.put("appfriendlyname", newApp.getAppName());
            // Booleans are stored as 1/0 and read back as true only when equal to 1.
            values.put("ismarketapp", newApp.isMarketApp() ? 1 : 0);
            values.put("appstate", newApp.getStateCode());
            values.put("issystemapp", newApp.isSystemApp() ? 1 : 0);
            values.put("apppublickey", newApp.getPublicKey());
            values.put("appversion", newApp.getVersion());
            values.put("appSettings", newApp.getSettings());
            values.put("isAppPersist", newApp.isPersist());

            context.getContentResolver().insert(AppInfoTable.CONTENT_URI, values);
            
            // Code 1 makes notifyUpdates notify the listener for this app's own package rather
            // than the listener for newApp's package.
            newApp.setCode(1);
            notifyUpdates(newApp);
        } finally {
            Logger.exit("ApplicationDbAdapter.insertApp");
        }
    }

    /**
     * Updates an existing application in the DB
     *
     * @param newApp the application to update
     */
    private void updateApp(ApplicationInformation newApp) {
        Logger.enter("ApplicationDbAdapter.updateApp");

        // Merging must run before the values are built, so that an empty public key or empty
        // settings do not overwrite the stored ones.
        mergeExisting(newApp);

        try {
            ContentValues values = new ContentValues();
            values.put("appdownloadpath", newApp.getApkPath());
            values.put("appfriendlyname", newApp.getAppName());
            values.put("ismarketapp", newApp.isMarketApp() ? 1 : 0);
            values.put("appstate", newApp.getStateCode());
            values.put("issystemapp", newApp.isSystemApp() ? 1 : 0);
            values.put("apppublickey", newApp.getPublicKey());
            // A null or blank version keeps the stored version. insertApp, by contrast, writes the
            // version as given.
            if (newApp.getVersion() != null && newApp.getVersion().trim().length() != 0) {
                values.put("appversion", newApp.getVersion());
            }
            values.put("appSettings", newApp.getSettings());
            values.put("isAppPersist", newApp.isPersist());

            SqlWhereClause qWhere = new SqlWhereClause(
                    SqlWhereClause.equalsPlaceholder("apppkgname"),
                    newApp.getPackageName());
            Logger.debug("update where clause: " + qWhere.toString());

            long retcode = context.getContentResolver().update(AppInfoTable.CONTENT_URI, values, qWhere.getWhereClause(),
                    qWhere.getSelectArgs());

            // update returns a row count, so zero matched rows is still logged as updated.
            if (retcode != -1) {
                Logger.debug(String.format("Updated the application: %s to db", newApp.getPackageName()));
            } else {
                Logger.error(String.format("Could not update the application: %s to db. Retcode: %d",
                        newApp.getPackageName(), retcode));
            }
            // Listeners are notified even when the update reported failure.
            notifyUpdates(newApp);
        } finally {
            Logger.exit("ApplicationDbAdapter.updateApp");
        }
    }

    /**
     * Fills only an empty public key or empty settings from the stored row. Nothing is merged when
     * no row is stored or the stored app is Removed or MdmRemoved, so a re-added app keeps only
     * its new values.
     */
    private void mergeExisting(ApplicationInformation newApp) {
        ApplicationInformation existingApp = getApp(newApp.getPackageName());
        if (existingApp == null) {
            return;
        }

        if (existingApp.getState() == ApplicationInformation.ApplicationState.Removed ||
                existingApp.getState() == ApplicationInformation.ApplicationState.MdmRemoved) {
            // Do not merge. The app has been removed.
            return;
        }

        // Check if the public key is already set
        String publicKey = newApp.getPublicKey();
        if (publicKey == null || publicKey.length() == 0) {
            newApp.setPublicKey(existingApp.getPublicKey());
        }

        // Check if the settings are already set
        String settings = newApp.getSettings();
        if (settings == null || settings.length() == 0) {
            newApp.setSettings(existingApp.getSettings());
        }
    }

    /**
     * Checks if an application already exists in the DB
     *
     * @param packageName
     *      The application's package. This will be used for looking up the app's info in the DB
     *
     * @return true if the app exists, otherwise false
     */
    private boolean doesAppExist(String packageName) {
        Logger.enter("ApplicationDbAdapter.doesAppExist");

        // Loads the full row just to test for existence.
        return (getApp(packageName) != null);
    }

    /**
     * Gets an application from the Db
     *
     * @param packageName
     *          The package name of the app that should be loaded. This value can't be null or empty
     *
     * @return The loaded app, or null if it could not be loaded
     */
    public ApplicationInformation getApp(String packageName) {

        ApplicationInformation result = null;
        Logger.debug(TAG, "getAppFromdb() called with: packageName = [" + packageName + "]");
        // A null or empty name returns null without querying. The name is trimmed before matching,
        // so " com.x " finds the row "com.x".
        if (!TextUtils.isEmpty(packageName)) {
            List<ApplicationInformation> apps = getAppListWhere("apppkgname", packageName.trim());
            if (apps != null && !apps.isEmpty()) {
                result = apps.get(0);
            }
        }

        return result;
    }

    /**
     * Gets the Application List from DB.
     * <p>
     * Note: This is the complete list since the where clause is not attached
     *
     * @return List of Applications
     */
    public List<ApplicationInformation> getAppList() {
        Logger.enter("ApplicationDbAdapter.getAppListFromdb");
        // Both arguments null means no filter, so every row is returned.
        return getAppListWhere(null, null);
    }

    /**
     * Gets the List of Installed Applications
     *
     * @return List of Installed Applications
     */
    public List<ApplicationInformation> getInstalledAppList() {
        Logger.enter("ApplicationDbAdapter.getInstalledAppList");

        // Rows whose appstate equals 4, bound as the string "4".
        return getAppListWhere("appstate", "4");

    }


    /**
     * Gets the List of Applications from DB
     *
     * @param whereClause
     *        column name to use for the where clause
     * @param constraint
     *        matching where clause value
     *
     * @return List of Applications
     */
    public List<ApplicationInformation> getAppListWhere(String whereClause, String constraint) {
        Logger.enter("ApplicationDbAdapter.getAppListWithWhereClause");

        List<ApplicationInformation> appinfos = new ArrayList<ApplicationInformation>();
        try {
            Uri uri = AppInfoTable.CONTENT_URI;
            String[] cols = new String[] { "apppkgname",
                    "appdownloadpath",
                    "appfriendlyname",
                    "ismarketapp",
                    "appstate",
                    "issystemapp",
                    "apppublickey",
                    "appversion",
                    "appSettings",
                    "isAppPersist"
            };

            SqlWhereClause q = new SqlWhereClause();
            // The filter applies only when both arguments are non-null; if either is null, every
            // row is returned.
            if (whereClause != null && constraint != null) {
                q = new SqlWhereClause(SqlWhereClause.equalsPlaceholder(whereClause), constraint);
            }
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri, cols, q.getWhereClause(), q.getSelectArgs(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int packageNameCId = cursor.getColumnIndex("apppkgname");
                    int downloadPathCId = cursor.getColumnIndex("appdownloadpath");
                    int friendlyNameCId = cursor.getColumnIndex("appfriendlyname");
                    int isMarketCId = cursor.getColumnIndex("ismarketapp");
                    int appStateCId = cursor.getColumnIndex("appstate");
                    int isSystemAppCId = cursor.getColumnIndex("issystemapp");
                    int applicationPublicKeyCId = cursor.getColumnIndex("apppublickey");
                    int versionCId = cursor.getColumnIndex("appversion");
                    int settingsCId = cursor.getColumnIndex("appSettings");
                    int isPersistCId = cursor.getColumnIndex("isAppPersist");

                    String appPackageName = cursor.getString(packageNameCId);
                    String downloadPath = cursor.getString(downloadPathCId);
                    String friendlyName = cursor.getString(friendlyNameCId);
                    // Any stored value other than 1 reads as false.
                    boolean isMarket = cursor.getInt(isMarketCId) == 1 ? true : false;
                    int appState = cursor.getInt(appStateCId);
                    boolean isSystemApp = cursor.getInt(isSystemAppCId) == 1 ? true : false;
                    String publicKey = cursor.getString(applicationPublicKeyCId);
                    String version = cursor.getString(versionCId);
                    String settings = cursor.getString(settingsCId);
                    boolean isPersist = cursor.getInt(isPersistCId) == 1 ? true : false;
                    appinfos.add(new ApplicationInformation(downloadPath, appPackageName, appState, friendlyName, isMarket,
                            isSystemApp, publicKey, version, settings, isPersist));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            // On failure the rows read before the error are still returned.
            Logger.error("There was an error parsing the AppInfo from the DB.", ex);
        } finally {
            Logger.exit("ApplicationDbAdapter.getAppListWithWhereClause");
        }

        // Sorted by ApplicationInformation's natural order, including after a partial read.
        Collections.sort(appinfos);

        return appinfos;
    }

    /**
     * Notify Listeners for updates in DB
     * <li> If code is 0, notify the listener registered for the application's package
     * <li> Otherwise, notify the listener registered for this app's own package
     *
     * @param appInfo
     *      the application to notify listeners about
     */
    private void notifyUpdates(ApplicationInformation appInfo) {
        // Any exception from a listener is caught and logged, so a failing persister does not undo
        // or abort the database write that came before it.
        try {
            if (!listeners.isEmpty()) {
                if (appInfo.getCode() == 0) {
                    // Notify the application package listener
                    WeakReference<AppInfoPersister> listener = listeners.get(appInfo
                            .getPackageName());
                    notifyListener(appInfo, listener);
                } else {
                    // Notify the listener of this app's own package
                    WeakReference<AppInfoPersister> listener = listeners.get(context
                            .getPackageName());
                    notifyListener(appInfo, listener);
                }

            }
        } catch (Exception ie) {
            Logger.error("notifyUpdates : Exception " + ie);
        }
    }

    private void notifyListener(ApplicationInformation appInfo,
            WeakReference<AppInfoPersister> listener) {
        if (listener != null) {
            // A listener that has already been collected is skipped silently.
            AppInfoPersister persister = listener.get();
            if (persister != null) {
                persister.persistAppData(appInfo);
            }
        }
    }

    /**
     * Gets the List of APK entries from DB
     *
     * @param whereClause
     *            column name to use for the where clause
     * @param constraint
     *            matching where clause value
     * @param id
     *            used together with whereClause to build the where clause
     *
     * @return List of APK entries
     */
    public List<ApplicationInformation.ApplicationSummary> getApkList(String whereClause, String constraint, String id) {
        Logger.enter("ApplicationDbAdapter.getAppListWithWhereClause");

        List<ApplicationInformation.ApplicationSummary> apps = new ArrayList<ApplicationInformation.ApplicationSummary>();

        try {
            Uri uri = ApkInfoTable.apkInfoUri;

            String[] cols = new String[] { "download_status",
                    "apk_package_name",
                    "queued_timestamp",
                    "apk_url",
                    "apk_app_name",
                    "apk_app_download_id",
                    "isApkPersist"
            };

            // id and whereClause are combined only when whereClause and constraint are both
            // non-null; otherwise id is ignored and all rows are returned. Only constraint is
            // bound as an argument.
            SqlWhereClause q = new SqlWhereClause();
            if (whereClause != null && constraint != null) {
                q = new SqlWhereClause(SqlWhereClause.operatorCondition(id, whereClause), constraint);
            }
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(uri, cols, q.getWhereClause(), q.getSelectArgs(), null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int packageNameCId = cursor.getColumnIndex("download_status");
                    int downloadPathCId = cursor.getColumnIndex("apk_package_name");
                    int friendlyNameCId = cursor.getColumnIndex("queued_timestamp");
                    int isMarketCId = cursor.getColumnIndex("apk_url");
                    int appStateCId = cursor.getColumnIndex("apk_app_name");
                    int isSystemAppCId = cursor.getColumnIndex("apk_app_download_id");
                    int isAppPersist = cursor.getColumnIndex("isApkPersist");


                    int downloadStatus = cursor.getInt(packageNameCId);
                    String appPackageName = cursor.getString(downloadPathCId);
                    long queuedTimeStamp = cursor.getLong(friendlyNameCId);
                    String apkUrl = cursor.getString(isMarketCId);
                    String appName = cursor.getString(appStateCId);
                    long downloadId = cursor.getLong(isSystemAppCId);
                    boolean isPersiste = cursor.getInt(isAppPersist) == 1;

                    apps.add(new ApplicationInformation.ApplicationSummary(downloadStatus,appPackageName,apkUrl,queuedTimeStamp,
                            appName,downloadId,isPersiste));
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Logger.error("There was an error parsing the AppInfo from the DB.", ex);
        } finally {
            Logger.exit("ApplicationDbAdapter.getAppListWithWhereClause");
        }
        // Never null; empty when the query fails or returns nothing.
        return apps;
    }

    /**
     * Hands the given adapter and the context to the application adapter, if one exists
     */
    public void dispatchToAdapter(FlaggedBase adapter) {
        // No-op when there is no secondary adapter.
        if (this.adapter != null) {
            this.adapter.copyDataOnUpgrade(adapter, context);
        }
    }
}
