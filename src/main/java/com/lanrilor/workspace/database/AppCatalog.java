/*
 * Keeps a local catalog of managed apps in a content provider table and offers static helpers to
 * read and change it. syncApps merges a server list of AppRecord objects into that table. It
 * inserts or updates each row, flags version changes, posts notifications about new and updated
 * apps, removes rows and launcher favorites for apps the list no longer contains, and then
 * broadcasts a refresh. The other methods are single-query lookups and updates keyed by ID, label
 * or download ID, covering icons, web clip URLs, download tracking and the update-available flag.
 * Every method goes through the application context's ContentResolver, so the table is the only
 * state they share.
 */
package com.lanrilor.workspace.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrilor.launcher.LaunchIntents;
import com.lanrilor.launcher.LauncherSettings;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * All members are static and keep no fields; each call builds its own resolver query and works
 * only through the catalog table.
 */
public class AppCatalog
{
    /**
     * Reads every catalog row, including the icon blob, into an AppRecord. It returns an empty
     * list when the table has no rows or the query yields no cursor, and the try/finally closes
     * the cursor even if reading a column throws.
     */
    public static List<AppRecord>         getApps()
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        Uri uri = WorkspaceAppsProvider.appCatalogUri;
        List<AppRecord> appRecordList = new ArrayList<AppRecord>();

        AppRecord appRecord;
        Cursor cursor = null;
        try
        {
            final String[] projection = { "ID", "AppLabel", "AppIconURL",
                    "AppIcon", "AppType", "WebClipUrl",
                    "AppPushMode", "AppVersion", "AddToHomeScreen" };

            cursor = contentResolver.query(uri, projection, null, null, null);
            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    // Column indexes depend only on the projection, so the same values are looked
                    // up again on every row.
                    int idIndex = cursor.getColumnIndex("ID");
                    int labelIndex = cursor.getColumnIndex("AppLabel");
                    int urlIndex = cursor.getColumnIndex("AppIconURL");
                    int iconIndex = cursor.getColumnIndex("AppIcon");
                    int appTypeIndex = cursor.getColumnIndex("AppType");
                    int webUrlIndex = cursor.getColumnIndex("WebClipUrl");
                    int pushModeIndex = cursor.getColumnIndex("AppPushMode");
                    int versionIndex = cursor.getColumnIndex("AppVersion");
                    int homeScreenIndex = cursor.getColumnIndex("AddToHomeScreen");

                    String id = cursor.getString(idIndex);
                    String label = cursor.getString(labelIndex);
                    String iconUrl = cursor.getString(urlIndex);
                    byte[] iconData = cursor.getBlob(iconIndex);
                    String type = cursor.getString(appTypeIndex);
                    String webEndPoint = cursor.getString(webUrlIndex);
                    String pushMode = cursor.getString(pushModeIndex);
                    String version = cursor.getString(versionIndex);
                    String homeScreen = cursor.getString(homeScreenIndex);
                    // The constructor takes push mode and version before type and web clip URL, an
                    // order that differs from the projection above.
                    appRecord = new AppRecord(id, label, iconUrl, iconData, pushMode, version, type, webEndPoint, homeScreen);
                    appRecordList.add(appRecord);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return appRecordList;
    }

    /**
     * It will fetch the application information and map the app ID and the app icon URL
     * 
     * @return map of app ID to app icon URL
     */
    public static Map<String, String> getAppIconUrls()
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        Uri uri = WorkspaceAppsProvider.appCatalogUri;
        Map<String, String> appIconUrlMap = new HashMap<String, String>();

        Cursor cursor = contentResolver.query(uri, new String[]
        { "ID", "AppIconURL" }, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                int idIndex = cursor.getColumnIndex("ID");
                int urlIndex = cursor.getColumnIndex("AppIconURL");
                String id = cursor.getString(idIndex);
                String iconUrl = cursor.getString(urlIndex);
                // Rows whose URL is null, empty or only whitespace are left out, so callers get
                // only IDs that have a URL to fetch.
                if (iconUrl != null && iconUrl.trim().length() > 0)
                {
                    appIconUrlMap.put(id, iconUrl);
                }
            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return appIconUrlMap;
    }

    /**
     * Merges the server list into the catalog. Stored versions and labels are read first. An empty
     * catalog marks the initial retrieval, in which every record is inserted and no notifications,
     * hiding, deletions or broadcast happen. Otherwise each ID matched in the table is removed
     * from managedAppIds, so whatever remains after the loop is treated as deleted on the server.
     */
    public static void syncApps(List<AppRecord> appRecords)
    {
        ContentResolver resolver = WorkspaceApp.getAppContext().getContentResolver();
        Map<String, String> appVersions = getVersionsById();
        List<String> newApps = new ArrayList<String>();
        // Labels are captured before any deletion, because the cleanup loop needs the label of a
        // removed app to delete its launcher favorite by title.
        Map<String, String> appLabels = getLabelsById();
        final Set<String> updatedAppIds = new HashSet<String>();
        // getVersionsById returns an empty map rather than null when the table has no rows, so the
        // size check is what decides this.
        boolean isInitialAppRetrieval = (appVersions == null || appVersions.size() <= 0);
        Set<String> managedAppIds = null;
        if (!isInitialAppRetrieval)
        {
            // keySet is a live view of appVersions, so removing an ID from it below also removes
            // that ID's stored version from the map.
            managedAppIds = appVersions.keySet();
        }
        for (AppRecord appRecord : appRecords)
        {
            ContentValues values = new ContentValues();
            // Web applications are stored with their label in the ID column and their URL in
            // WebClipUrl; every other type is stored under its app ID.
            if (appRecord.getType().equalsIgnoreCase("WebApplication"))
            {
                values.put("ID", appRecord.getLabel());
                values.put("WebClipUrl", appRecord.getWebClipUrl());
            }
            else
            {
                values.put("ID", appRecord.getId());
            }
            values.put("AppLabel", appRecord.getLabel());
            values.put("AppIconURL", appRecord.getIconUrl());
            values.put("AppType", appRecord.getType());
            values.put("AppPushMode", appRecord.getPushMode());
            values.put("AppVersion", appRecord.getVersion());
            values.put("AddToHomeScreen", appRecord.getAddToHomeScreen());
            
            //special handling for this app itself
            if(appRecord.getId().equalsIgnoreCase(WorkspaceApp.getAppContext().getPackageName()))
            {
                // Compares the server version with the stored one for this package. When no row is
                // stored, get returns null, equalsIgnoreCase(null) is false, and the package is
                // flagged as updated.
                if(!appRecord.getVersion().equalsIgnoreCase(appVersions.get(appRecord.getId())))
                {
                    updatedAppIds.add(appRecord.getId());
                    values.put("AppUpdateAvailable", 1);
                }
            }

            // public apps that are not yet in the catalog
            if (!isInitialAppRetrieval && appRecord.getType().equalsIgnoreCase("public"))
            {
                // A public app whose ID is not yet in the catalog is announced only when it is not
                // installed; when it is installed and hiding is enabled, it is hidden instead.
                if (!managedAppIds.contains(appRecord.getId())) // new app.
                {
                    if (!WorkspaceNotifier.isAppInstalled(appRecord.getId()))
                    {
                        newApps.add(appRecord.getLabel());
                    }

                    // hide the app if app hiding is enabled and the app is installed.
                    if (WorkspacePreferences.getInstance().isAppHidingEnabled() && WorkspaceNotifier.isAppInstalled(appRecord.getId()))
                    {
                        WorkspaceNotifier.hideApp(appRecord.getId());
                    }
                }
            }
            
            //If the current app is not yet in the catalog
            if ((!isInitialAppRetrieval && !appRecord.getVersion().equalsIgnoreCase("null") && appVersions.get(appRecord.getId()) == null) &&
                    !appRecord.getType().equalsIgnoreCase("WebApplication")) //and is a native app.
            {
                if (!WorkspaceNotifier.isAppInstalled(appRecord.getId()))
                {
                    newApps.add(appRecord.getLabel());
                }

                // hide the app if app hiding is enabled and the app is installed.
                if (WorkspacePreferences.getInstance().isAppHidingEnabled() && WorkspaceNotifier.isAppInstalled(appRecord.getId()))
                {
                    WorkspaceNotifier.hideApp(appRecord.getId());
                }

            }
            //If the current app is in the catalog, but an update for the app is available
            else if ((!isInitialAppRetrieval && !appRecord.getVersion().equalsIgnoreCase("null") &&
                    !appRecord.getVersion().equalsIgnoreCase(appVersions.get(appRecord.getId()))) &&
                    !appRecord.getType().equalsIgnoreCase("WebApplication")) //and is a native app.
            {
                updatedAppIds.add(appRecord.getId());
                values.put("AppUpdateAvailable", 1);
            }

            Uri uri;
            // This stays -1 only when the insert returns no URI; the update branches store the row
            // count instead.
            long returnValue = -1L;

            //If the app already exists in the database, and is a web clip
            if (managedAppIds != null && managedAppIds.contains(appRecord.getLabel()) && appRecord.getType().equalsIgnoreCase("WebApplication"))
            {
                returnValue =
                        resolver.update(WorkspaceAppsProvider.appCatalogUri, values, "ID = ?",
                                new String[]
                                        { appRecord.getLabel() });
                if (!isInitialAppRetrieval)
                {
                    // Removing the ID marks the app as still present on the server, which keeps it
                    // out of the deletion pass below.
                    managedAppIds.remove(appRecord.getLabel());
                }
                Logger.info("Updating App Catalog details of " + appRecord.getLabel());
            }
            //If the app already exists in the database
            else if (managedAppIds != null && managedAppIds.contains(appRecord.getId()))
            {
                returnValue =
                        resolver.update(WorkspaceAppsProvider.appCatalogUri, values, "ID = ?",
                                new String[]
                                        { appRecord.getId() });
                if (!isInitialAppRetrieval)
                {
                    managedAppIds.remove(appRecord.getId());
                }
                Logger.info("Updated App Catalog details of " + appRecord.getLabel());
            }
            //If the app does not yet exist in the database
            else
            {
                // Rows are inserted here on the initial retrieval, for a first-seen app, or for a
                // web clip whose label has no row yet.
                uri = resolver.insert(WorkspaceAppsProvider.appCatalogUri, values);
                if (uri != null)
                {
                    // The new row's number is parsed from the second path segment of the returned
                    // URI; a non-numeric segment would throw NumberFormatException.
                    returnValue = Integer.parseInt(uri.getPathSegments().get(1));
                }
            }

            if (returnValue != -1L)
            {
                Logger.debug("Managed Application " + appRecord.getLabel() + " insert/update successful.");
            }
            else
            {
                Logger.error("Managed Application " + appRecord.getLabel() + " insert/update failed!");
            }
        }

        // Everything below runs only after a sync that was not the initial retrieval.
        if (!isInitialAppRetrieval)
        {
            //This block deletes an application from the launcher, if it is deleted on the server.

            for (String appId : managedAppIds)
            {
                // System apps stay on the device, but their catalog row and launcher favorites are
                // still removed below.
                if(!WorkspaceNotifier.isSystemApp(appId))
                {
                    WorkspaceNotifier.removeApp(appId);
                }
                PackageManager packageManager = WorkspaceApp.getAppContext().getPackageManager();
                deleteApp(appId);
                // Only IDs that had a label when the sync began have their launcher favorite
                // removed.
                if (appLabels.containsKey(appId))
                {
                    String appLabel = appLabels.get(appId);

                    Intent launchIntent;
                    // The favorite is deleted by package when a launch intent can be built, either
                    // from the workspace's internal intent or from the package manager, which
                    // returns null for a package without a launcher activity. Otherwise it is
                    // deleted by a title equal to the stored label, which also covers web clips
                    // whose ID is their label.
                    if (WorkspaceNotifier.hasWorkspaceLauncher(appId))
                    {
                        launchIntent = LaunchIntents.getInternalLaunchIntent(appId);
                    }
                    else
                    {
                        launchIntent = packageManager.getLaunchIntentForPackage(appId);
                    }

                    if (launchIntent != null)
                    {
                        resolver.delete(LauncherSettings.Favorites.CONTENT_URI, "iconPackage=?", new String[] { appId });
                    }

                    else
                    {
                        resolver.delete(LauncherSettings.Favorites.CONTENT_URI, "title=?", new String[] { appLabel });
                    }
                }
            }

            if (newApps.size() > 0)
            {
                StringBuilder text = new StringBuilder();

                // Labels are joined with commas and no spaces, so Mail and Maps become
                // "Mail,Maps", followed by a space and the description string.
                for (int i = 0; i < newApps.size(); i++)
                {
                    if (i != 0)
                    {
                        text.append(",");
                    }
                    text.append(newApps.get(i));
                }

                NotificationHelper.add(
                        NotificationFactory.create(NotificationType.NEW_APPLICATION_DOWNLOAD, String.format(WorkspaceApp.getAppContext().getResources()
                                .getString(R.string.apps_download_available_title)), text.toString() + " "
                                + WorkspaceApp.getAppContext().getResources().getString(R.string.apps_download_available_description), new Date(),
                                UUID.randomUUID().toString(), null, 0));
            }

            if (updatedAppIds.size() > 0)
            {
                // Any earlier update notification is removed first, so only one shows the current
                // count; three changed IDs give a title formatted with 3.
                NotificationHelper.removeByType(NotificationType.APPS_UPDATE_AVAILABLE_NOTIFICATION);

                // updatedAppIds is a set, so an ID flagged by both update checks is counted once.
                int count = updatedAppIds.size();
                NotificationHelper.add(
                        NotificationFactory.create(NotificationType.APPS_UPDATE_AVAILABLE_NOTIFICATION, String.format(WorkspaceApp.getAppContext()
                                .getResources().getString(R.string.apps_update_available_title, count)), WorkspaceApp.getAppContext().getResources()
                                .getString(R.string.apps_update_available_description), new Date(), UUID.randomUUID().toString(), null,
                                0));
            }

            // Tells local listeners to reload the app list after every sync that is not the
            // initial retrieval, even when nothing changed.
            LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).sendBroadcast(new Intent("lanrilor.intent.ALL_APPS_REFRESH"));
        }
    }

    /**
     * Maps each catalog ID to its stored version. Rows with a null or empty ID are skipped, and an
     * empty map is returned when there are no rows or no cursor.
     */
    private static Map<String, String> getVersionsById()
    {
        Map<String, String> appVersions = new HashMap<String, String>();
        Uri uri = WorkspaceAppsProvider.appCatalogUri;
        Cursor cursor =
                WorkspaceApp.getAppContext().getContentResolver()
                        .query(uri, new String[]
                                { "ID", "AppVersion" }, null, null, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                int idIndex = cursor.getColumnIndex("ID");
                int appVersionIndex = cursor.getColumnIndex("AppVersion");
                String appId = cursor.getString(idIndex);
                String appVersion = cursor.getString(appVersionIndex);

                if (appId != null && appId.length() > 0)
                {
                    appVersions.put(appId, appVersion);
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return appVersions;
    }

    /**
     * Maps each non-empty catalog ID to its label, in the same way getVersionsById maps versions.
     */
    private static Map<String, String> getLabelsById()
    {
        Map<String, String> appNames = new HashMap<String, String>();
        Uri uri = WorkspaceAppsProvider.appCatalogUri;
        Cursor cursor =
                WorkspaceApp.getAppContext().getContentResolver()
                        .query(uri, new String[]
                                { "ID", "AppLabel" }, null, null, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                int idIndex = cursor.getColumnIndex("ID");
                int appLabelIndex = cursor.getColumnIndex("AppLabel");
                String appId = cursor.getString(idIndex);
                String appLabel = cursor.getString(appLabelIndex);

                if (appId != null && appId.length() > 0)
                {
                    appNames.put(appId, appLabel);
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return appNames;
    }

    /**
     * Stores icon bytes on the row whose ID matches. Success is logged only when exactly one row
     * changed, so an unknown ID logs an error and nothing is stored.
     */
    public static void setAppIcon(String appId, byte[] iconData)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("AppIcon", iconData);
        int returnValue =
                contentResolver.update(WorkspaceAppsProvider.appCatalogUri, values, "ID = ?", new String[]
                        { appId });

        if (returnValue == 1)
        {
            Logger.debug("Image data insert successful.");
        }

        else
        {
            Logger.error("Image data insert un-successful.");
        }
    }

    /**
     * Returns the label of the first row with this ID, or an empty string when no row matches.
     */
    public static String getAppLabel(String appId)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        String appLabel = "";

        Cursor cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[]
                        { "AppLabel" }, "ID = ?", new String[]
                        { appId }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            appLabel = cursor.getString(cursor.getColumnIndex("AppLabel"));
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return appLabel;
    }

    /**
     * <p>
     * Determines if an app is in the app catalog.
     * </p>
     * 
     * @param appId
     *            <p>
     *            The app to check for catalog status.
     *            </p>
     * @return <p>
     *         <code>true</code> if and only if the app is in the app catalog, otherwise <code>false</code>.
     *         </p>
     */
    public static boolean isAppCataloged(String appId)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        Cursor cursor = null;

        try
        {
            cursor =
                    contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[]
                            { "AppLabel" }, "ID = ?", new String[]
                            { appId }, null);

            // The label value is never read; only whether a matching row exists matters.
            if (cursor != null && cursor.moveToFirst())
            {
                return true;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * <p>
     * Determines if an app is this app or a public app in the app catalog.
     * </p>
     * 
     * @param appId
     *            <p>
     *            The app to check for catalog status.
     *            </p>
     * @return <p>
     *         <code>true</code> if the app is this app or is a Public app in the app catalog, otherwise
     *         <code>false</code>.
     *         </p>
     */
    public static boolean isAppManaged(String appId)
    {
        // The workspace's own package counts as managed without needing a catalog row; package
        // names are compared ignoring case.
        if (WorkspaceApp.getAppContext().getPackageName().equalsIgnoreCase(appId))
        {
            return true;
        }

        else
        {
            ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
            Cursor cursor = null;

            try
            {
                // Both the ID and the type must match, so a cataloged app of any other type
                // returns false.
                cursor =
                        contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[] { "AppLabel" },
                                "ID = ? AND AppType = ?", new String[] { appId,
                                        AppRecord.PUBLIC_APP_TYPE }, null);

                if (cursor != null && cursor.moveToFirst())
                {
                    return true;
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            return false;
        }
    }

    /**
     * <p>
     * Determines the app type.
     * </p>
     * 
     * @param appId
     *            <p>
     *            The app to check for app type.
     *            </p>
     * @return <p>
     *         AppTypes
     *         </p>
     */
    public static String getAppType(String appId)
    {
        // The app's own package yields an empty string, and so does an app with no catalog row.
        // Otherwise a second query decides between PUBLIC_APP_TYPE and OTHER_APP_TYPE.
        if (WorkspaceApp.getAppContext().getPackageName().equalsIgnoreCase(appId))
        {
            return "";
        }

        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();

        boolean isAppCataloged = false;

        Cursor cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[]
                        { "AppLabel" }, "ID = ?", new String[]
                        { appId }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            isAppCataloged = true;
        }

        if (cursor != null)
        {
            cursor.close();
        }

        if (!isAppCataloged)
        {
            return "";
        }

        // check if app is of type PUBLIC_APP_TYPE
        cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[] { "AppLabel" },
                        "ID = ? AND AppType = ?", new String[] { appId,
                                AppRecord.PUBLIC_APP_TYPE }, null);

        try
        {
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    return AppRecord.PUBLIC_APP_TYPE;
                }
                else
                {
                    return AppRecord.OTHER_APP_TYPE;
                }
            }
            if (cursor != null)
            {
                cursor.close();
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // Reached only when the second query returns no cursor.
        return "";
    }

    /**
     * Records a download ID on rows matched by label, not by ID. Success means exactly one row
     * changed, so a label shared by two rows logs an error even though both rows are updated.
     */
    public static void setDownloadId(String appName, long id)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("DownloadId", id);
        int returnValue =
                contentResolver
                        .update(WorkspaceAppsProvider.appCatalogUri, values, "AppLabel = ?", new String[]
                                { appName });

        if (returnValue == 1)
        {
            Logger.debug("Download state insert successful.");
        }

        else
        {
            Logger.error("Download state insert un-successful.");
        }
    }

    /**
     * Returns the label of the first row whose DownloadId equals id, or an empty string; the long
     * is passed as a string selection argument.
     */
    public static String getAppLabelByDownloadId(long id)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        String appLabel = "";

        Cursor cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[]
                        { "AppLabel" }, "DownloadId = ?", new String[]
                        { String.valueOf(id) }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            appLabel = cursor.getString(cursor.getColumnIndex("AppLabel"));
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return appLabel;
    }
    
    /**
     * Performs the same lookup as getAppLabelByDownloadId but returns the ID column.
     */
    public static String getAppIdByDownloadId(long id)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        String appId = "";

        Cursor cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[]
                        { "ID" }, "DownloadId = ?", new String[]
                        { String.valueOf(id) }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            appId = cursor.getString(cursor.getColumnIndex("ID"));
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return appId;
    }

    /**
     * Looks up a web clip URL by label, which for web apps is also their ID. Returns an empty
     * string when no row matches, and null when the matched row has no URL.
     */
    public static String getWebClipUrl(String appLabel)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        String webClipUrl = "";

        Cursor cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[]
                        { "WebClipUrl" }, "AppLabel = ?", new String[]
                        { String.valueOf(appLabel) }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            webClipUrl = cursor.getString(cursor.getColumnIndex("WebClipUrl"));
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return webClipUrl;
    }

    /**
     * Returns the icon blob of the first row with this label, or null when no row matches or no
     * icon was stored.
     */
    public static byte[] getAppIcon(String appName)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        byte[] iconData = null;

        Cursor cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[]
                        { "AppIcon" }, "AppLabel = ?", new String[]
                        { String.valueOf(appName) }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            iconData = cursor.getBlob(cursor.getColumnIndex("AppIcon"));
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return iconData;
    }

    /**
     * Removes the catalog row for one ID; only a delete that removed at least one row is logged.
     */
    private static void deleteApp(String appId)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        int deletedRowCount =
                contentResolver.delete(WorkspaceAppsProvider.appCatalogUri, "ID = ?", new String[]
                        { appId });

        if (deletedRowCount > 0)
        {
            Logger.info("Deleted managed app: " + appId);
        }
    }

    public static void clearApps()
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        // The where clause "1" is true for every row, so the whole catalog is emptied, and the
        // next syncApps runs as an initial retrieval.
        contentResolver.delete(WorkspaceAppsProvider.appCatalogUri, "1", null);
    }

    /**
     * Returns true when at least one row has AppUpdateAvailable set to 1, whether or not that app
     * is installed.
     */
    public static boolean hasUpdatesAvailable()
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        Cursor cursor = null;

        try
        {
            cursor =
                    contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[] { "AppLabel" },
                            "AppUpdateAvailable = ?", new String[]
                            { "1" }, null);

            if (cursor != null && cursor.moveToFirst())
            {
                return true;
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * This method sets an app's update available property in the db
     * 
     * @param appId
     *            the app ID
     * @param value
     *            1 = available, 0 = not available
     */
    public static void setUpdateAvailable(String appId, int value)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();

        final ContentValues values = new ContentValues();

        values.put("AppUpdateAvailable", value);
        final int returnValue =
                contentResolver.update(WorkspaceAppsProvider.appCatalogUri, values, "ID = ?", new String[]
                { appId });

        // Exactly one updated row counts as success, so an ID that is not in the catalog logs an
        // error.
        if (returnValue == 1)
        {
            Logger.debug("App update state insert successful 1=available, 0=not available : " + value);
        }

        else
        {
            Logger.error("App update state insert un-successful.");
        }
    }

    /**
     * This method gets app ids for installed apps that have updates available
     * 
     * @return the app IDs
     */
    public static List<String> getAppIdsWithUpdates()
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        List<String> appIds = new ArrayList<String>();
        Cursor cursor = null;

        cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[] { "ID" },
                        "AppUpdateAvailable = ?", new String[] { "1" }, null);

        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String appId = cursor.getString(cursor.getColumnIndex("ID"));

                // Blank IDs and apps that are not installed are dropped, so this list can be
                // shorter than the set of rows hasUpdatesAvailable sees.
                if (appId != null && appId.trim().length() > 0 && WorkspaceNotifier.isAppInstalled(appId))
                {
                    appIds.add(appId);
                }
            }
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return appIds;
    }

    /**
     * Despite the parameter name, the value is matched against the ID column. Returns -1 when no
     * row matches, the same value the reset methods write.
     */
    public static long getDownloadId(String appName)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();
        long downloadId = -1;

        Cursor cursor =
                contentResolver.query(WorkspaceAppsProvider.appCatalogUri, new String[]
                        { "DownloadId" }, "ID = ?", new String[]
                        { String.valueOf(appName) }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            downloadId = cursor.getLong(cursor.getColumnIndex("DownloadId"));
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return downloadId;
    }

    /**
     * Writes -1 back to every row holding this download ID, and logs success only when exactly one
     * row changed.
     */
    public static void resetDownloadId(long id)
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("DownloadId", -1);
        int returnValue =
                contentResolver.update(WorkspaceAppsProvider.appCatalogUri, values, "DownloadId = ?",
                        new String[]
                        { String.valueOf(id) });

        if (returnValue == 1)
        {
            Logger.debug("Download state insert successful.");
        }

        else
        {
            Logger.error("Download state insert un-successful.");
        }
    }

    /**
     * Writes -1 to every row whose DownloadId is not already -1 and logs how many rows changed;
     * under SQL comparison rules, rows with a null DownloadId do not match != and stay as they
     * are.
     */
    public static void resetAllDownloadIds()
    {
        ContentResolver contentResolver = WorkspaceApp.getAppContext().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("DownloadId", -1);
        int returnValue =
                contentResolver.update(WorkspaceAppsProvider.appCatalogUri, values, "DownloadId != ?",
                        new String[]
                        { "-1" });

        Logger.info("Reset App Download count " + returnValue);
    }
}
