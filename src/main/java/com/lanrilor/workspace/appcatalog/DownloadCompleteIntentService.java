/*
 * Handles download-completion intents for APKs queued through DownloadManager. It takes the
 * download id from the intent, looks up a stored app label, and queries DownloadManager for the
 * status and local file. A missing label marks a catalog download: the file is renamed after the
 * label of the package found inside the APK, then recorded and offered to the system installer. A
 * present label marks a launcher download: its file is installed only when its version code beats
 * the installed one, and its status is tracked in WorkspacePreferences. In both flows, failures
 * become either a local broadcast or a notification, depending on WorkspaceApp.isActive.
 */
package com.lanrilor.workspace.appcatalog;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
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
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class DownloadCompleteIntentService extends IntentService {

    public DownloadCompleteIntentService() {
        super("DownloadCompleteIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get the download id
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId != -1) {
            // Get the package label from DB
            String packageLabel = AppCatalog.getAppLabelByDownloadId(downloadId);
            // A missing or blank label selects the catalog branch below; any label selects the
            // launcher branch.
            boolean isFromCatalog = (packageLabel == null || packageLabel.trim().length() <= 0);
            String packageId;

            // Get the download status from download manager
            DownloadManager downloadManager = (DownloadManager) WorkspaceApp.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query getDownloadStatusQuery = new DownloadManager.Query();
            getDownloadStatusQuery.setFilterById(downloadId);
            Cursor c = downloadManager.query(getDownloadStatusQuery);

            // instanceof is false for null, so a null query result skips all handling.
            if (c instanceof Cursor) {
                WorkspacePreferences preferences = WorkspacePreferences.getInstance();
                // Starting as RUNNING means an empty cursor, or a status other than success or
                // failure, matches no case and does nothing.
                int status = DownloadManager.STATUS_RUNNING;
                String localUri = null;

                // Download started from the app catalog
                if (isFromCatalog) {
                    try {
                        if (c.moveToFirst()) {
                            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        }

                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // Without write permission on Marshmallow and later, the file is
                                // not installed; because packageLabel is blank in this branch, the
                                // notification uses the generic catalog text under a random id.
                                if (UiUtils.isMarshmallowOrNewer() && !WorkspaceNotifier.canWriteExternalStorage()) {
                                    String incomingNotificationId = UUID.randomUUID().toString();
                                    notifyDownloadFailed(packageLabel, incomingNotificationId);
                                } else {
                                    // Rename the downloaded apk after the app's label
                                    Uri updatedUri = Uri.parse(localUri);
                                    String path = updatedUri.getPath();
                                    File file = new File(path);
                                    PackageManager pm = WorkspaceApp.getAppContext().getPackageManager();
                                    PackageInfo mPackageInfo = pm.getPackageArchiveInfo(path, 0);
                                    packageId = "";
                                    String packageLabelApk;
                                    if (mPackageInfo != null) {
                                        packageId = mPackageInfo.applicationInfo.packageName;
                                        packageLabelApk = AppCatalog.getAppLabel(packageId);
                                    } else {
                                        // Every unreadable archive gets this same label, so each
                                        // one is renamed to "Internal App.apk" in the download
                                        // directory.
                                        packageLabelApk = "Internal App";
                                    }

                                    File newFile = new File(AppDownloader.getInstance().getDownloadDir(), packageLabelApk + ".apk");

                                    file.renameTo(newFile);

                                    // Reads the archive at its new path, so the record and the
                                    // installer both refer to the renamed file.
                                    saveApplicationInfo(newFile.getAbsolutePath());

                                    launchPackageInstaller(newFile.getAbsolutePath(), packageId);

                                    // packageId stays empty when the archive could not be read,
                                    // and the notification gets the renamed file's URI.
                                    NotificationHelper.add(NotificationFactory.create(NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION, WorkspaceApp.getAppContext().getResources().getString(R.string.aw_application_install), WorkspaceApp.getAppContext().getString(R.string.application_ready_to_install, packageLabelApk), new Date(), packageId, newFile.toURI().toString(), 0));
                                }

                                break;

                            case DownloadManager.STATUS_FAILED:
                                Logger.info("Download failed due to network error. Download was started from app catalog.");
                                // When the app reports active, a local broadcast carrying the
                                // blank label under "appId" is sent instead of a notification.
                                if (WorkspaceApp.isActive()) {
                                    Intent action = new Intent("lanrilor.intent.action.SHOW_DOWNLOAD_FAILED_ERROR");
                                    action.putExtra("appId", packageLabel);
                                    LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).sendBroadcast(action);
                                } else {
                                    NotificationHelper.add(NotificationFactory.create(NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR, WorkspaceApp.getAppContext().getResources().getString(R.string.download_failed_title), WorkspaceApp.getAppContext().getString(R.string.download_failed_desc_app_catalog), new Date(), UUID.randomUUID().toString(), WorkspaceApp.getAppContext().getString(R.string.download_failed_desc_app_catalog), 0));
                                }
                                break;
                        }
                    } finally {
                        c.close();
                    }

                } else { // Download started from AllApps or the main launcher screen

                    // Launcher downloads keep their package id in AppCatalog, and their file is
                    // looked up as <downloadDir>/<label>.apk rather than through localUri.
                    packageId = AppCatalog.getAppIdByDownloadId(downloadId);
                    try {
                        if (c.moveToFirst()) {
                            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        }
                        switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // The value 2 under the package id stays until a failed download
                                // or a non-newer APK removes the key below.
                                preferences.setIntByKey(packageId, 2);

                                Logger.debug("In DownloadCompleteIntentService, AppName: " + packageLabel + "with ID: " + downloadId);
                                if (UiUtils.isMarshmallowOrNewer() && !WorkspaceNotifier.canWriteExternalStorage()) {
                                    notifyDownloadFailed(packageLabel, packageId);
                                } else {

                                    File file = new File(AppDownloader.getInstance().getDownloadDir(), packageLabel + ".apk");
                                    // Writable by the owner only.
                                    file.setWritable(true, true);
                                    // Install only if the downloaded apk is newer than the installed one
                                    if (isNewerVersionAvailable(file, packageId, WorkspaceApp.getAppContext())) {
                                        // Runs only for a newer APK; otherwise the preference key
                                        // is removed and the catalog's update flag is reset to 0.
                                        saveApplicationInfo(file.getAbsolutePath());
                                        launchPackageInstaller(file.getAbsolutePath(), packageId);
                                        NotificationHelper.add(NotificationFactory.create(NotificationType.DOWNLOAD_COMPLETE_NOTIFICATION, WorkspaceApp.getAppContext().getResources().getString(R.string.aw_application_install), WorkspaceApp.getAppContext().getString(R.string.application_ready_to_install, packageLabel), new Date(), packageId, localUri, 0));
                                    } else {
                                        preferences.removeKey(packageId);
                                        AppCatalog.setUpdateAvailable(packageId, 0);
                                    }
                                }
                                break;

                            case DownloadManager.STATUS_FAILED:
                                preferences.removeKey(packageId);
                                Logger.info("Download failed due to network error. Cleared download status for allowing user to re-start. Download initiated with AllApps or main Launcher screen.");
                                if (WorkspaceApp.isActive()) {
                                    Intent action = new Intent("lanrilor.intent.action.SHOW_DOWNLOAD_FAILED_ERROR");
                                    action.putExtra("appId", packageLabel);
                                    LocalBroadcastManager.getInstance(WorkspaceApp.getAppContext()).sendBroadcast(action);
                                } else {
                                    // Here the notification uses packageId as its id and the
                                    // label-formatted failure text.
                                    NotificationHelper.add(NotificationFactory.create(NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR, WorkspaceApp.getAppContext().getResources().getString(R.string.download_failed_title), WorkspaceApp.getAppContext().getString(R.string.download_failed_desc, packageLabel), new Date(), packageId, null, 0));
                                }
                                break;
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }

                }
            }
        }
    }

    /**
     * Compares the archive's version code with the installed package's, where a missing or
     * unreadable file counts as 0 and an uninstalled package counts as -1. For example, APK 12
     * over installed 11 gives true, 12 over 12 gives false, and an uninstalled package with any
     * readable APK gives true.
     */
    private boolean isNewerVersionAvailable(File newApk, String packageId, Context context) {

        boolean newerVersionAvailable = false;
        PackageManager packageManager = context.getPackageManager();

        int newApkVersionCode = 0;
        if (newApk.exists()) {
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(newApk.getAbsolutePath(), 0);
            if (packageInfo != null) {
                newApkVersionCode = packageInfo.versionCode;
            }
        }

        int currentVersionCode = -1;
        try {
            // getPackageInfo throws for packages that are not installed, and the catch leaves
            // currentVersionCode at -1.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageId, 0);
            if (packageInfo != null) {
                currentVersionCode = packageInfo.versionCode;
            }
        } catch (Exception e) {
            Logger.debug(packageId + " not installed.");
        }

        if (newApkVersionCode > currentVersionCode) {
            newerVersionAvailable = true;
        }

        return newerVersionAvailable;
    }

    /**
     * Opens the installer through ACTION_VIEW with the APK MIME type; the new-task flag is needed
     * because a service has no activity task. Any exception is logged and not rethrown.
     */
    private void launchPackageInstaller(String filePath, String packageLabel) {
        Logger.enter("DownloadCompleteIntentService packageInstaller");
        try {
            Uri fileUri = Uri.fromFile(new File(filePath));
            Logger.debug(String.format("DownloadCompleteIntentService File path %s", fileUri.getPath()));
            Intent installer = new Intent(Intent.ACTION_VIEW);
            installer.setDataAndType(fileUri, "application/vnd.android.package-archive");
            installer.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installer);
        } catch (Exception e) {
            Logger.error("Install package exception: " + e.toString(), e);
        }
    }

    /**
     * A blank app name selects the generic catalog text with a random id; otherwise the text is
     * formatted with the name and packageId is used as the id. Both add the storage-permission
     * string.
     */
    private void notifyDownloadFailed(String appName, String packageId) {
        if (appName == null || appName.length() == 0) {
            NotificationHelper.add(NotificationFactory.create(NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR, WorkspaceApp.getAppContext().getString(R.string.download_failed_desc_app_catalog), WorkspaceApp.getAppContext().getString(R.string.download_failed_desc_app_catalog), new Date(), UUID.randomUUID().toString(), WorkspaceApp.getAppContext().getString(R.string.storage_permission_required), 0));
        } else {
            NotificationHelper.add(NotificationFactory.create(NotificationType.DOWNLOAD_FAILED_NETWORK_ERROR, WorkspaceApp.getAppContext().getString(R.string.download_failed_desc, appName), WorkspaceApp.getAppContext().getString(R.string.download_failed_desc, appName), new Date(), packageId, WorkspaceApp.getAppContext().getString(R.string.storage_permission_required), 0));
        }
    }

    /**
     * Reads the archive with signatures; an unreadable archive is only logged. A readable one is
     * stored through ApplicationDbAdapter as Installed, with its path, package name and version
     * name.
     */
    private void saveApplicationInfo(String filePath) {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        if (packageInfo == null) {
            Logger.error("DownloadCompleteIntentService could not save applicationInfo");
        } else {
            ApplicationInformation info = new ApplicationInformation(getApplicationContext(),
                    ApplicationInformation.ApplicationState.Installed, filePath, packageInfo.packageName, false, packageInfo.versionName, false, null);
            ApplicationDbAdapter dbAdapter = new ApplicationDbAdapter(WorkspaceApp.getAppContext());
            dbAdapter.addAppInfo(info);
        }
    }
}
