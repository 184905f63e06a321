/*
 * Reacts to a DownloadManager completion broadcast by looking up the finished download's row, then
 * either hands the APK to the system installer or reports the failure. handle picks one of two
 * branches by whether AppCatalog has a label for the download id. With no label, the APK is
 * identified from its own package data and renamed after its catalog label. With a label, it is
 * expected under that label's file name and installed only when isNewerVersion approves. Both
 * install paths call saveApplicationInfo, then launchInstaller, then queue a
 * DOWNLOAD_COMPLETE_NOTIFICATION. Failures become a local broadcast in the foreground, or a
 * notification otherwise.
 */
package com.lanrilor.workspace.intent.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrilor.bizlib.appmanagement.ApplicationInformation;
import com.lanrilor.bizlib.db.ApplicationDbAdapter;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * This class is used to handle download complete intent. This class helps to launch application
 * installation once the download of the application is complete.
 */
public class DownloadCompleteHandler implements IntentHandler
{

    /**
     * This method handles download complete intent and updates database about downloaded application.
     * @param context context
     * @param intent intent
     */
    @Override
    public void handle(final Context context, final Intent intent)
    {
        // The default of -1 marks an intent without a download id, and the next check then drops
        // it without doing anything.
        long downloadId = (long) intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

        if (downloadId != -1)
        {
            // A null or blank label sends the download to the app catalog branch. A non-blank
            // label sends it to the second branch, which also looks up an app id for the same
            // download id.
            String appName = AppCatalog.getAppLabelByDownloadId(downloadId);
            boolean isAppCatalogDownload = appName == null || appName.trim().length() <= 0;

            // The system service comes from the application context; the context argument of
            // handle is not used anywhere in this method.
            DownloadManager downloadManager = (DownloadManager)WorkspaceApp.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            // Filtering by id yields at most one row. Whichever branch runs closes the cursor in
            // its finally block, including on the early returns inside the try.
            Cursor cursor = downloadManager.query(query);

            // it shouldn't be empty, but just in case
            if (cursor != null)
            {
                WorkspacePreferences pref = WorkspacePreferences.getInstance();

                if (isAppCatalogDownload)
                {
                    try
                    {
                        // 2 is neither STATUS_SUCCESSFUL nor STATUS_FAILED, so if the cursor has
                        // no row the switch falls to default and the broadcast is ignored.
                        int status = 2;
                        String localUri = null;

                        if (cursor.moveToFirst())
                        {
                            status = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
                            localUri = cursor.getString(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        }

                        switch (status)
                        {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // For Marshmallow devices, if user denies runtime storage permissions,
                                // then we will show Download failed notification with cause Storage permissions is required.
                                if (UiUtils.isMarshmallowOrNewer()
                                        && !WorkspaceNotifier.canWriteExternalStorage())
                                {
                                    // On this path the file is not renamed, recorded or installed.
                                    // The random UUID is the id because this branch has no app id.
                                    // appName is null or blank here, so a null or empty label
                                    // takes the generic wording in showDownloadFailedNotification,
                                    // while a whitespace-only label takes the named wording.
                                    showDownloadFailedNotification(appName, UUID.randomUUID().toString());
                                    return;
                                }

                                // COLUMN_LOCAL_URI holds a file URI; getPath turns it into the
                                // file-system path that File and getPackageArchiveInfo expect.
                                String apkPath = Uri.parse(localUri).getPath();
                                File downloadedApk = new File(apkPath);
                                // Flags 0 asks only for basic package data. A null result means
                                // the file could not be parsed as an APK, which the else branch
                                // below only logs.
                                PackageInfo pkgInfo = WorkspaceApp.getAppContext().getPackageManager()
                                        .getPackageArchiveInfo(apkPath, 0);

                                if (pkgInfo != null)
                                {
                                    ApplicationInfo appInfo = pkgInfo.applicationInfo;

                                    if (appInfo == null)
                                    {
                                        Logger.error("unable to find packagename from applicationinfo cancel installation");
                                        return;
                                    }

                                    String appPackageName = appInfo.packageName;
                                    // The package name read from the APK itself is the key for the
                                    // catalog label, and that label becomes the final file name: a
                                    // label Mail gives Mail.apk in the download directory.
                                    String appLabel = AppCatalog.getAppLabel(appPackageName);
                                    // Once the APK is downloaded, we are renaming it as label name.apk
                                    File destinationFile = new File(AppDownloader.getInstance().getDownloadDir(), appLabel + ".apk");
                                    downloadedApk.renameTo(destinationFile);
                                    // From here on, the renamed file's path is what gets recorded
                                    // and handed to the installer, not the original download path.
                                    saveApplicationInfo(destinationFile.getAbsolutePath());
                                    launchInstaller(destinationFile.getAbsolutePath(), pkgInfo.applicationInfo.packageName);

                                    // The notification uses the package name as its id and the
                                    // renamed file's URI, built with File.toURI, as its location.
                                    NotificationHelper.add(NotificationFactory
                                            .create(
                                                    NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION,
                                                    WorkspaceApp
                                                            .getAppContext()
                                                            .getResources()
                                                            .getString(R.string.aw_application_install),
                                                    WorkspaceApp
                                                            .getAppContext()
                                                            .getString(R.string.application_ready_to_install,
                                                                       appLabel),
                                                    new Date(),
                                                    appPackageName, destinationFile.toURI().toString(),
                                                    0));
                                }
                                else
                                {
                                    Logger.error("unable to find packageInfo to proceed with installation");
                                }

                                break;
                            case DownloadManager.STATUS_FAILED:
                                Logger.info("Download failed due to network error. Download was started from app catalog.");
                                // A foreground app gets a local broadcast so its own UI can show
                                // the error; otherwise the failure is kept as an inbox
                                // notification.
                                if (WorkspaceApp.isAppInForeground())
                                {
                                    Intent showDownloadErrorIntent = new Intent(
                                            "lanrilor.intent.action.SHOW_DOWNLOAD_FAILED_ERROR");
                                    showDownloadErrorIntent.putExtra("appId", appName);
                                    LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext())
                                            .sendBroadcast(showDownloadErrorIntent);
                                }
                                else
                                {
                                    // The catalog description string fills both the description
                                    // and the sixth argument, and a fresh UUID is the id.
                                    NotificationHelper
                                            .add(NotificationFactory
                                                    .create(NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR,
                                                            WorkspaceApp
                                                                    .getAppContext()
                                                                    .getResources()
                                                                    .getString(R.string.download_failed_title),
                                                            WorkspaceApp.getAppContext().getString(
                                                                    R.string.download_failed_desc_app_catalog),
                                                            new Date(),
                                                            UUID.randomUUID().toString(),
                                                            WorkspaceApp.getAppContext().getString(R.string.download_failed_desc_app_catalog),
                                                            0));
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    finally
                    {
                        cursor.close();
                    }
                }
                else // Download initiated From AllApps and Main Screen
                {
                    // This id is used for the preference key, the failure and completion
                    // notifications, and the installed-version check for this download.
                    String appId = AppCatalog.getAppIdByDownloadId(downloadId);
                    try
                    {
                        // Same fallback as the catalog branch: a missing row leaves a status that
                        // matches no case.
                        int status = 2;
                        String localUri = null;

                        if (cursor.moveToFirst())
                        {
                            status = cursor.getInt(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
                            localUri = cursor.getString(cursor
                                    .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        }

                        switch (status)
                        {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // This preference is written before the storage permission check,
                                // so it stays set even when that check returns early.
                                pref.setIntByKey(appId, 2);

                                Logger.debug("In DownloadCompleteIntentService, AppName: "
                                        + appName + "with ID: " + downloadId);

                                // For Marshmallow devices, if user denies runtime storage permissions,
                                // then we will show Download failed notification with cause Storage permissions is required.
                                if (UiUtils.isMarshmallowOrNewer()
                                        && !WorkspaceNotifier.canWriteExternalStorage())
                                {
                                    // Unlike the catalog branch, this failure notification carries
                                    // the app's own name and id.
                                    showDownloadFailedNotification(appName, appId);
                                    return;
                                }

                                // The file is located by convention, as the label plus .apk in the
                                // download directory, rather than through localUri.
                                File downloadedApk = new File(AppDownloader.getInstance().getDownloadDir(), appName + ".apk");

                                // File.setWritable(true, true) grants write permission to the
                                // owner only.
                                downloadedApk.setWritable(true, true);

                                // appId is passed as the package name to compare against. When the
                                // download is not newer, the stored state is cleared and the
                                // catalog update flag set to 0, and no installer or notification
                                // follows.
                                if (!isNewerVersion(downloadedApk, appId, WorkspaceApp.getAppContext()))
                                {
                                    pref.removeKey(appId);
                                    AppCatalog.setUpdateAvailable(appId, 0);
                                }
                                else
                                {
                                    saveApplicationInfo(downloadedApk.getAbsolutePath());
                                    launchInstaller(downloadedApk.getAbsolutePath(), appId);
                                    // Here the notification's location is the DownloadManager
                                    // local URI, not the path of the file given to the installer.
                                    NotificationHelper
                                            .add(NotificationFactory
                                                    .create(NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION,
                                                            WorkspaceApp
                                                                    .getAppContext()
                                                                    .getResources()
                                                                    .getString(R.string.aw_application_install),
                                                            WorkspaceApp
                                                                    .getAppContext()
                                                                    .getString(R.string.application_ready_to_install,
                                                                            appName),
                                                            new Date(), appId,
                                                            localUri, 0));
                                }
                                break;
                            case DownloadManager.STATUS_FAILED:
                                // The key is removed before choosing how to show the error, so the
                                // stored state is cleared in both the foreground and background
                                // case.
                                pref.removeKey(appId);
                                Logger.info("Download failed due to network error. Cleared download status for allowing user to re-start. " +
                                        "Download initiated with AllApps or main Launcher screen.");
                                if (WorkspaceApp.isAppInForeground())
                                {
                                    Intent showDownloadErrorIntent = new Intent(
                                            "lanrilor.intent.action.SHOW_DOWNLOAD_FAILED_ERROR");
                                    showDownloadErrorIntent.putExtra("appId", appName);
                                    LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext())
                                            .sendBroadcast(showDownloadErrorIntent);
                                }
                                else
                                {
                                    // Unlike the catalog case, the description is formatted with
                                    // the app name, the app id is the notification id, and no
                                    // location is given.
                                    NotificationHelper
                                            .add(NotificationFactory
                                                    .create(NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR,
                                                            WorkspaceApp
                                                                    .getAppContext()
                                                                    .getResources()
                                                                    .getString(R.string.download_failed_title),
                                                            WorkspaceApp.getAppContext().getString(
                                                                    R.string.download_failed_desc, appName),
                                                            new Date(), appId, null,
                                                            0));
                                }
                                break;
                            default:
                                break;
                        }

                    }
                    finally
                    {
                        if (cursor != null)
                        {
                            cursor.close();
                        }
                    }
                }
            }

        }

    }

    /**
     * Checks the version of the downloaded file and compares with the installed application version.
     *
     * @param file         The downloaded APK file.
     * @param packageName  package name of the application.
     * @param context      The application context.
     * @return true if the version of downloaded APK is newer than the installed one. false otherwise.
     */
    private boolean isNewerVersion(File file, String packageName, Context context)
    {
        PackageManager pm = context.getPackageManager();

        // A missing or unparsable file leaves downloadVersion at 0.
        int downloadVersion = 0;
        if (file.exists())
        {
            PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);

            if(info != null)
            {
                downloadVersion = info.versionCode;
            }
        }

        // -1 stands for not installed, so when the package is absent even an unreadable download
        // wins: 0 > -1 returns true.
        int installedAppVersion = -1;
        try
        {
            PackageInfo installedPackage = pm.getPackageInfo(packageName, 0);

            if (installedPackage != null)
            {
                installedAppVersion = installedPackage.versionCode;
            }

        }
        catch(Exception e)
        {
             // getPackageInfo throws NameNotFoundException for an unknown package. Every exception
             // is caught here and leaves installedAppVersion at -1.
             Logger.debug(packageName + " not installed.");
        }

        // The comparison is strictly greater, so an equal versionCode, such as 12 against 12,
        // returns false and the caller skips installation.
        return downloadVersion > installedAppVersion;
    }

    /**
     * Opens the APK with an ACTION_VIEW intent and the package-archive MIME type, started from the
     * application context. Any exception, such as no activity able to handle the intent, is logged
     * and swallowed, so callers still post their ready-to-install notification afterwards.
     */
    private void launchInstaller(String apkFileName, String appId)
    {
        Logger.enter("DownloadCompleteIntentService packageInstaller");
        try
        {
            Uri apkFileUri = Uri.fromFile(new File(apkFileName));
            Logger.debug(String.format(
                    "DownloadCompleteIntentService File path %s",
                    apkFileUri.getPath()));
            Intent pkgInstall = new Intent(Intent.ACTION_VIEW);
            pkgInstall.setDataAndType(apkFileUri,
                    "application/vnd.android.package-archive");
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity
            // context such as the application context.
            pkgInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WorkspaceApp.getAppContext().startActivity(pkgInstall);
        }
        catch (Exception e)
        {
            Logger.error("Install package exception: " + e.toString(), e);
        }
    }

    /**
     * With no app name (null or empty, though not whitespace-only), uses the generic wording and a
     * random id. Otherwise it formats the name into both title and description and uses the given
     * app id. Both forms pass the storage permission text as the sixth argument.
     */
    private void showDownloadFailedNotification(String appName, String appId)
    {
        if (appName == null || appName.length() == 0)
        {
            NotificationHelper.add(NotificationFactory.create(NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR,
                    WorkspaceApp.getAppContext().getString(R.string.download_failed_desc_app_catalog),
                    WorkspaceApp.getAppContext().getString(R.string.download_failed_desc_app_catalog),
                    new Date(), UUID.randomUUID().toString(),
                    WorkspaceApp.getAppContext().getString(R.string.storage_permission_required),
                    0));
        }
        else
        {
            NotificationHelper.add(NotificationFactory.create(NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR,
                    WorkspaceApp.getAppContext().getString(R.string.download_failed_desc, appName),
                    WorkspaceApp.getAppContext().getString(R.string.download_failed_desc, appName),
                    new Date(), appId,
                    WorkspaceApp.getAppContext().getString(R.string.storage_permission_required),
                    0));
        }
    }

    /**
     * Reads the APK's package name and version name with GET_SIGNATURES and adds an
     * ApplicationInformation record in state Installed through ApplicationDbAdapter. Both callers
     * run this before launchInstaller, so the record exists before the user has confirmed
     * installation; an unparsable file is only logged.
     */
    private void saveApplicationInfo(String apkPath)
    {
        PackageInfo pkgInfo = WorkspaceApp.getAppContext().getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if(pkgInfo == null)
        {
            Logger.error("DownloadCompleteIntentService could not save applicationInfo");
        }
        else
        {
            new ApplicationDbAdapter(WorkspaceApp.getAppContext()).addAppInfo(new ApplicationInformation(WorkspaceApp.getAppContext(), ApplicationInformation.ApplicationState.Installed, apkPath, pkgInfo.packageName, false, pkgInfo.versionName, false, null));
        }
    }
}
