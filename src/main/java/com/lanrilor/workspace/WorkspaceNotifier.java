/*
 * Static helpers for the workspace's handling of installed and catalog apps. They build the
 * workspace's own package names from a branded resource string, ask the package manager about
 * launcher, home and widget packages, and send hide, unhide, install, uninstall and store intents.
 * A download request goes from promptBrowserDownload to openOrInstallApp, which opens the market
 * page, shows a toast for a running download, installs an APK already in Downloads, or starts
 * AppEulaTask. The only instance state is dndLatch: setDndMode creates it and DndStatusTask counts
 * it down, so the caller can wait for the background dnd update.
 */
package com.lanrilor.workspace;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.lanrilor.bizlib.command.CommandType;
import com.lanrilor.core.NetworkUtils;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.appcatalog.AppDownloader;
import com.lanrilor.workspace.appcatalog.AppEulaTask;
import com.lanrilor.workspace.command.WorkspaceCommandProcessor;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.AppRecord;
import com.lanrilor.workspace.dnd.DndStatusUpdater;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.utility.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class  WorkspaceNotifier {
    /**
     * Shared between setDndMode and DndStatusTask; a fresh latch is made for each update and set
     * back to null once the wait ends, so a late task completion finds null and skips the
     * countdown.
     */
    CountDownLatch dndLatch = null;

    /**
     * Returns catalog package names in catalog order, skipping null and empty ones and keeping
     * duplicates; for example, records with "a.b", null, "" and "a.b" give ["a.b", "a.b"].
     */
    public static List<String> getPackageNames() {
        List<String> strings = new ArrayList<>();
        List<AppRecord> apps = AppCatalog.getApps();
        for (AppRecord app : apps) {
            String packageName = app.getPackageName();
            if (packageName != null && packageName.length() > 0) {
                strings.add(packageName);
            }
        }
        return strings;
    }

    /**
     * Same filtering as getPackageNames, but the set drops duplicates and does not keep catalog
     * order.
     */
    public static Set<String> getPackageNameSet() {
        Set<String> strings = new HashSet<>();
        List<AppRecord> apps = AppCatalog.getApps();
        for (AppRecord app : apps) {
            String packageName = app.getPackageName();
            if (packageName != null && packageName.length() > 0) {
                strings.add(packageName);
            }
        }
        return strings;
    }

    /**
     * The brand string comes from resources, so with a brand of "x" this yields "com.x.browser";
     * the other package getters follow the same pattern with their own suffix.
     */
    public static String getBrowserPackage() {
        return String.format("com.%s.browser", WorkspaceApp.getAppContext().getString(R.string.package_brand));
    }

    public static String getContentLockerPackage() {
        return String.format("com.%s.contentlocker",
                WorkspaceApp.getAppContext().getString(R.string.package_brand));
    }

    public static String getWorkspacePackage() {
        return String.format("com.%s.workspace",
                WorkspaceApp.getAppContext().getString(R.string.package_brand));
    }

    public static String getEmailPackage() {
        return String.format("com.%s.email",
                WorkspaceApp.getAppContext().getString(R.string.package_brand));
    }

    /**
     * true maps to 1 and false to 0, which is compared with the stored dnd status; when they
     * already match, nothing is started and the call returns at once.
     */
    public void setDndMode(boolean value) {
        int dndIntValue = value ? 1 : 0;
        WorkspacePreferences preferences = WorkspacePreferences.getInstance();
        if (preferences.getDndSetStatus() != dndIntValue) {
            try {
                // Waits up to 30 seconds for the background update to finish
                dndLatch = new CountDownLatch(1);
                new DndStatusTask().execute(dndIntValue);
                // Returns when DndStatusTask's onPostExecute counts the latch down or when 30000
                // ms pass, whichever comes first; an interrupt lands in the catch below and is
                // only logged.
                dndLatch.await(30000, TimeUnit.MILLISECONDS);
                dndLatch = null;
            } catch (Exception ex) {
                Logger.error("error while setting dnd status: " + ex.getMessage());
            }
        }
    }

    public static String getLockdownLauncherPackage() {
        return String.format("com.%s.lockdown.launcher",
                WorkspaceApp.getAppContext().getString(R.string.package_brand));
    }

    /**
     * Keys are package names, so if one package has several home activities, the label of the last
     * one returned wins.
     */
    public static HashMap<String, String> getHomeAppLabels() {
        PackageManager pm = WorkspaceApp.getAppContext().getPackageManager();
        List<ResolveInfo> homeActivities = pm
                .queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 1);
        HashMap<String, String> map = new HashMap<>();
        for (ResolveInfo info : homeActivities) {
            String label = info.activityInfo.loadLabel(pm).toString();
            map.put(info.activityInfo.packageName, label);
        }
        return map;
    }

    public static android.support.v7.app.AlertDialog.Builder createDialogBuilder(Context context) {
        return new android.support.v7.app.AlertDialog.Builder(context, R.style.AWDialogTheme);
    }

    /**
     * Rebuilds the whole set on every call from three sources: activities for the custom workspace
     * action and category, normal launcher activities, and installed widget providers. Entries
     * with a null package are skipped, so a null packageName always gives false.
     */
    public static boolean isLauncherPackage(String packageName) {
        Set<String> homeApps = new HashSet<>();
        // Packages with a workspace launcher activity
        Intent workspaceMain = new Intent("android.intent.action.WORKSPACE_MAIN", null);
        workspaceMain.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        List<ResolveInfo> launchActivityList = WorkspaceApp.getAppContext().getPackageManager().
                queryIntentActivities(workspaceMain, 0);
        for (ResolveInfo resolveInfo : launchActivityList) {
            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                homeApps.add(resolveInfo.activityInfo.packageName);
            }
        }
        // Packages with a regular launcher activity
        Intent mainActivity = new Intent(Intent.ACTION_MAIN);
        mainActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> settingsLaunchActivityList = WorkspaceApp.getAppContext().getPackageManager().
                queryIntentActivities(mainActivity, 0);
        for (ResolveInfo resolveInfo : settingsLaunchActivityList) {
            if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                homeApps.add(resolveInfo.activityInfo.packageName);
            }
        }

        // Packages that provide app widgets
        List<AppWidgetProviderInfo> widgetList = AppWidgetManager.getInstance(WorkspaceApp.getAppContext()).getInstalledProviders();
        for (AppWidgetProviderInfo widgetInfo : widgetList) {
            if(widgetInfo.provider != null && widgetInfo.provider.getPackageName() != null) {
                homeApps.add(widgetInfo.provider.getPackageName());
            }
        }

        return homeApps.contains(packageName);
    }

    /**
     * Does nothing unless the application state is locked. Otherwise it starts
     * WorkspaceIntentService twice, first with the "application_list" action and then with
     * "command_check" carrying the package under the "package" extra.
     */
    public static void refreshAppServices(Context context, String pkgName) {
        if (ApplicationStateManager.getInstance().isLocked()) {
            Intent i = new Intent(WorkspaceApp.getAppContext(), WorkspaceIntentService.class);
            i.setAction("application_list");
            context.startService(i);

            Intent j = new Intent(WorkspaceApp.getAppContext(), WorkspaceIntentService.class);
            j.putExtra("package", pkgName);
            j.setAction("command_check");
            context.startService(j);
        }
    }

    public static void promptBrowserDownload(Context context) {
        final String browserPackage = WorkspaceNotifier.getBrowserPackage();
        final Context appContext = WorkspaceApp.getAppContext();
        // The preference entry is keyed by the browser package itself; a value of 1 means a
        // download is already under way, so only a toast is shown and no dialog opens.
        int status = WorkspacePreferences.getInstance().getIntByKey(browserPackage);
        if (status == 1) {
            Toast.makeText(appContext, appContext.getResources().getString(R.string.browser_download_in_progress), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the positive button has a listener, and it passes the captured browser package to
        // openOrInstallApp; cancel just closes the dialog.
        UiUtils.showSimpleDialog(context, appContext.getResources()
                        .getString(R.string.download), appContext.getResources()
                        .getString(R.string.do_you_want_to_download), appContext
                        .getResources().getString(R.string.yes), appContext.getResources()
                        .getString(R.string.cancel), null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WorkspaceNotifier.openOrInstallApp(browserPackage);
                    }
                }, null, null);
    }

    /**
     * Packages the catalog does not manage are sent to the market details page. For managed ones,
     * a running, paused or pending download only shows a toast. Otherwise a ready APK in Downloads
     * is installed, or a new download is started when the network is up.
     */
    public static void openOrInstallApp(String packageName) {
        final Context appContext = WorkspaceApp.getAppContext();
        if (!AppCatalog.isAppManaged(packageName)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                appContext.startActivity(intent);
            } catch (ActivityNotFoundException exception) {
                Logger.error("Play store disabled in device/not installed.");
            }
        } else {
            String apkName = AppCatalog.getAppLabel(packageName);
            int status = AppDownloader.getInstance().getStatusByPackage(packageName);
            if (status == DownloadManager.STATUS_RUNNING) {
                Toast.makeText(WorkspaceApp.getAppContext(), R.string.app_download_in_progress, Toast.LENGTH_SHORT).show();
            } else if (status == DownloadManager.STATUS_PAUSED) {
                Toast.makeText(WorkspaceApp.getAppContext(), R.string.app_download_is_paused, Toast.LENGTH_SHORT).show();
            } else if (status == DownloadManager.STATUS_PENDING) {
                Toast.makeText(WorkspaceApp.getAppContext(), R.string.app_download_is_pending, Toast.LENGTH_SHORT).show();
            } else {
                // The file name comes from the catalog label, not the package: a label "Mail"
                // looks for Downloads/Mail.apk, so two apps with the same label share one file
                // name.
                File apkFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName + ".apk");
                if (apkFile.exists()) {
                    installApk(apkFile);
                } else {
                    if (!NetworkUtils.isNetworkAvailable(appContext)) {
                        Toast.makeText(appContext, R.string.no_network_message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(appContext, String.format(appContext.getResources().
                                        getString(R.string.downloading_app), apkName)
                                , Toast.LENGTH_SHORT).show();
                        downloadApk(packageName, apkName);
                    }
                }
            }
        }
    }

    /**
     * Hands the APK to the system package installer through a file URI with the Android archive
     * MIME type; NEW_TASK is set because the caller is the application context.
     */
    public static void installApk(File file) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WorkspaceApp.getAppContext().startActivity(install);
    }

    /**
     * AppEulaTask receives the package name first and the app name second.
     */
    public static void downloadApk(String packageName, String appName) {
        AppEulaTask task = new AppEulaTask();
        String[] params = new String[2];
        params[0] = packageName;
        params[1] = appName;
        task.execute(params);
    }

    /**
     * Runs the BREAK_MDM command with an empty argument only when compromised protection is on,
     * the device is enrolled and the app state is locked; if any one fails, nothing happens.
     */
    public static void breakMdmIfRequired() {
        if (WorkspacePreferences.getInstance().isCompromisedProtection() && WorkspacePreferences.getInstance().isDeviceEnrolled()
                && WorkspaceApp.getAppContext().getAppState().isLocked()) {
            WorkspaceCommandProcessor.getInstance().execute(CommandType.BREAK_MDM, "");
        }
    }

    /**
     * Returns true when the stored user name is null or empty, and also when reading it throws,
     * because hmacKey then stays null.
     */
    public static boolean isHmacRecoveryRequired() {

        String hmacKey = null;
        try {
            hmacKey = WorkspacePreferences.getInstance().getUserName();
        } catch (Exception e) {
            Logger.debug("Exception in getting hmac recover required", e);
        }

        return hmacKey == null || hmacKey.length() == 0;
    }

    /**
     * The browser and email packages always count, while the content locker counts only when SSO
     * is enabled for the workspace; isThirdPartyApp returns the exact opposite of this test.
     */
    public static boolean isWorkspaceApp(String packageName) {
        return (getBrowserPackage().equals(packageName) || getEmailPackage().equals(packageName)
                || (getContentLockerPackage().equals(packageName) && SsoUtility.getInstance().isSsoEnabledForWorkspace()));
    }

    /**
     * setPackage limits the query to the given package, so this is true only if that package has
     * at least one activity for the custom workspace action and category.
     */
    public static boolean hasWorkspaceLauncher(String packageName) {
        PackageManager packageManager = WorkspaceApp.getAppContext().getPackageManager();
        Intent intent = new Intent("android.intent.action.WORKSPACE_MAIN", null);
        intent.addCategory("android.intent.category.WORKSPACE_LAUNCHER");
        intent.setPackage(packageName);
        List<ResolveInfo> items = packageManager.queryIntentActivities(intent, 0);
        return (items != null && items.size() != 0);
    }

    /**
     * Each catalog app with a workspace launcher is listed. The browser, email and content locker
     * packages are then added only if the catalog did not already name them (case-insensitive) and
     * they have a workspace launcher; the locker also needs global SSO. The flags stop a
     * catalog-listed browser from being added twice.
     */
    public static List<String> getVisibleWorkspaceApps() {
        List<AppRecord> apps = AppCatalog.getApps();
        List<String> visibleAppList = new ArrayList<>();
        boolean isBrowserAdded = false;
        boolean isEmailAdded = false;
        boolean isLockerAdded = false;
        if (apps.size() > 0) {
            for (AppRecord app : apps) {
                // The flag is set even when this catalog entry has no workspace launcher, so a
                // catalog browser without one is left out entirely instead of being added again
                // below.
                if (WorkspaceNotifier.getBrowserPackage().equalsIgnoreCase(app.getPackageName())) {
                    isBrowserAdded = true;
                } else if (WorkspaceNotifier.getEmailPackage().equalsIgnoreCase(app.getPackageName())) {
                    isEmailAdded = true;
                } else if (WorkspaceNotifier.getContentLockerPackage().equalsIgnoreCase(app.getPackageName())) {
                    isLockerAdded = true;
                }
                if (WorkspaceNotifier.hasWorkspaceLauncher(app.getPackageName())) {
                    visibleAppList.add(app.getPackageName());
                }
            }
        }
        if (!isBrowserAdded && WorkspaceNotifier.hasWorkspaceLauncher(WorkspaceNotifier.getBrowserPackage())) {
            visibleAppList.add(WorkspaceNotifier.getBrowserPackage());
        }
        if (!isEmailAdded && WorkspaceNotifier.hasWorkspaceLauncher(WorkspaceNotifier.getEmailPackage())) {
            visibleAppList.add(WorkspaceNotifier.getEmailPackage());
        }
        if (!isLockerAdded && WorkspaceNotifier.hasWorkspaceLauncher(WorkspaceNotifier.getContentLockerPackage())
                && WorkspacePreferences.getInstance().isGlobalSsoEnabled()) {
            visibleAppList.add(WorkspaceNotifier.getContentLockerPackage());
        }

        return visibleAppList;
    }

    /**
     * Sends a hide request to every package getVisibleWorkspaceApps returns; unhideAllApps does
     * the same with unhide requests.
     */
    public static void hideAllApps() {
        List<String> appList = WorkspaceNotifier.getVisibleWorkspaceApps();
        if (appList.size() > 0) {
            for (String app : appList) {
                hideApp(app);
            }
        }
    }

    public static void unhideAllApps() {
        List<String> appList = WorkspaceNotifier.getVisibleWorkspaceApps();
        if (appList.size() > 0) {
            for (String app : appList) {
                unhideApp(app);
            }
        }
    }

    /**
     * Targets an explicit service class inside the app itself, with an action prefixed by its
     * package: "com.x.email" gets "com.x.email.HIDE_ICON". unhideApp differs only in the
     * UNHIDE_ICON suffix.
     */
    public static void hideApp(String pkgname) {
        Logger.info("Hiding application " + pkgname);
        Intent i = new Intent();
        i.setComponent(new ComponentName(pkgname, "com.lanrilor.sdk.AppIconHideService"));
        i.setAction(pkgname + ".HIDE_ICON");
        WorkspaceApp.getAppContext().startService(i);
    }

    public static void unhideApp(String pkgname) {
        Logger.info("UnHiding application " + pkgname);
        Intent i = new Intent();
        i.setComponent(new ComponentName(pkgname, "com.lanrilor.sdk.AppIconHideService"));
        i.setAction(pkgname + ".UNHIDE_ICON");
        WorkspaceApp.getAppContext().startService(i);
    }

    /**
     * Unlike isWorkspaceApp, the content locker counts here whatever the SSO setting.
     */
    public static boolean isBadgedPackage(String packageName) {
        return getEmailPackage().equals(packageName) || getBrowserPackage().equals(packageName)
                || getContentLockerPackage().equals(packageName);
    }

    /**
     * A null name or a package the package manager cannot find gives false; no package details are
     * read beyond the lookup.
     */
    public static boolean isAppInstalled(String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            WorkspaceApp.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Tests the FLAG_SYSTEM bit of the application flags, so updated system apps also count; an
     * unknown package gives false instead of throwing.
     */
    public static boolean isSystemApp(String packageName) {
        try {
            ApplicationInfo info = WorkspaceApp.getAppContext().getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Asks the user to uninstall the package; does nothing when it is not installed.
     */
    public static void removeApp(String packageName) {
        if (!isAppInstalled(packageName)) {
            return;
        }
        // ACTION_DELETE with a "package:" URI opens the system uninstall confirmation, so the user
        // still decides; NEW_TASK is needed from the application context.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WorkspaceApp.getAppContext().startActivity(intent);
    }

    /**
     * Looks only at WRITE_EXTERNAL_STORAGE; canWriteExternalStorage is the helper that checks
     * whether writing actually works.
     */
    public static boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(WorkspaceApp.getAppContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests the storage permission; once the user has refused it, shows the message with a way
     * to the app's settings instead.
     */
    public static void requestStoragePermission(Activity activity, String message) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showSettingsPrompt(activity, message);
        } else {
            // Request code 1 is the value the activity's onRequestPermissionsResult will receive
            // for this request.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    /**
     * Equal to !isWorkspaceApp(packageName): browser and email are never third party, and the
     * content locker is third party only while SSO for the workspace is off.
     */
    public static boolean isThirdPartyApp(String packageName) {
        return ((!(WorkspaceNotifier.getContentLockerPackage().equals(packageName)
                && SsoUtility.getInstance().isSsoEnabledForWorkspace()))
                && !WorkspaceNotifier.getEmailPackage().equals(packageName)
                && !WorkspaceNotifier.getBrowserPackage().equals(packageName));
    }

    /**
     * Checks writability by creating a probe file named "aw" in the download directory and
     * deleting it at once. The result is what createNewFile returned, so a null directory or an
     * IOException gives false. A probe file that already existed is still deleted.
     */
    public static boolean canWriteExternalStorage() {
        boolean result = false;
        File directory = AppDownloader.getInstance().getDownloadDir();
        if (directory != null) {
            File awFile = new File(directory, "aw");
            try {
                result = awFile.createNewFile();
                if (awFile.exists()) {
                    awFile.delete();
                }
            } catch (IOException e) {
                // Not writable; result stays false
            }
        }

        return result;
    }

    /**
     * The dialog has only an OK button. OK opens the app's own details screen in system settings,
     * so the user can grant permissions there. The dialog is dismissed after that attempt, even
     * when no settings activity exists and only an error is logged.
     */
    public static void showSettingsPrompt(final Context context, String message) {
        new android.support.v7.app.AlertDialog.Builder(context, R.style.AWDialogTheme).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + context.getPackageName()));
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Logger.error("Setting Launch activity not found");
                        }
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    public static void notifyIconUpdateFailed() {
        // Removing notifications of this type first means repeated failures leave a single entry
        // instead of piling up.
        NotificationHelper.removeByType(NotificationType.APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION);
        // The same failure string is passed in both text positions, with the current time and a
        // random UUID as the entry's identifier.
        NotificationHelper.add(NotificationFactory.create(NotificationType.APPLICATION_ICON_UPDATE_FAILED_STORAGE_PERMISSION,
                null,
                WorkspaceApp.getAppContext().getResources()
                        .getString(R.string.icons_update_failed), new Date(), UUID.randomUUID().toString(),
                WorkspaceApp.getAppContext().getResources()
                        .getString(R.string.icons_update_failed), 0));
    }

    /**
     * Non-static inner class so it can reach the outer instance's dndLatch; work runs on a
     * background thread and completion is reported through onPostExecute on the main thread.
     */
    private class DndStatusTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... dndValue) {
            return runDndTask(dndValue);
        }

        @Override
        protected void onPostExecute(Integer syncFlag) {
            onDndTaskComplete(syncFlag);
        }

        protected Integer runDndTask(Integer... dndValue) {
            // Only the first argument is used; setDndMode always passes exactly one value, 0 or 1.
            DndStatusUpdater.updateStatus(dndValue[0]);
            return 401;
        }

        protected void onDndTaskComplete(Integer syncFlag) {
            // The null check covers a completion that arrives after setDndMode has stopped waiting
            // and cleared the field.
            if (dndLatch != null) {
                dndLatch.countDown();
            }
        }
    }
}
