/*
 * Holds the workspace's single AppManager instance and turns application notification actions and
 * package events into install, launch and uninstall steps. The notification handlers remove the
 * notification, then either start ApplicationInstallActivity with path, pkg and action extras
 * (install, market or remove) or launch the installed app. updateInstallState maps a package
 * broadcast or a cancel event onto the stored ApplicationInformation state, saves it, and requests
 * a fresh app list through AWService. The static helpers reach the shared state through
 * getInstance.
 */
package com.lanrilor.workspace.appcatalog;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.bizlib.appmanagement.ApplicationInformation;
import com.lanrilor.bizlib.db.ApplicationDbAdapter;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.launcher.LaunchIntents;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AWService;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.notification.BaseNotification;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.ui.activity.ApplicationInstallActivity;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ApplicationManager extends AppManager {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static ApplicationManager instance = null;
    /**
     * Read from preferences once in the constructor; later preference changes do not update it.
     */
    private boolean autoUpdateEnabled;
    private boolean updating = false;

    private ApplicationManager() {
        super(WorkspaceApp.getAppContext(), new ApplicationDbAdapter(WorkspaceApp.getAppContext()));
        autoUpdateEnabled = WorkspacePreferences.getInstance().isAppInstallPromptEnabled();
    }

    public static ApplicationManager getInstance() {
        if (instance == null) {
            instance = new ApplicationManager();
        }
        return instance;
    }

    /**
     * Also called when the user cancels an uninstall in updateInstallState, so the request comes
     * back as an inbox notification with an alert.
     */
    public static void queueUninstallNotification(String applicationName, String applicationPackage) {
        Logger.enter("ApplicationManager queueUninstallNotification");
        BaseNotification n = NotificationFactory.create(NotificationType.UNINSTALL_APPLICATION,
                WorkspaceApp.getAppContext().getResources().getString(R.string.aw_application_uninstall),
                WorkspaceApp.getAppContext().getResources().getString(R.string.aw_application_uninstall_msg, applicationName),
                new Date(), applicationPackage, applicationPackage, 0);

        NotificationHelper.add(n);
        NotificationHelper2.showInboxAlert(WorkspaceApp.getAppContext().getResources().getString(R.string.aw_application_uninstall));
    }

    public static void handleInstallNotification(BaseNotification notification, String packageName) {
        ArgumentChecks.checkArgument(packageName);
        Logger.enter("ApplicationManager notificationInstall");
        ApplicationInformation appInfo = ((ApplicationManager) ApplicationManager.getInstance()).getAppData(packageName);
        // The alert and notification are dismissed before the install starts, and even when no
        // stored record exists.
        NotificationHelper2.cancelAdminMessage();
        NotificationHelper.removeNotification(notification);

        // Without a stored record for the package, nothing is installed.
        if(appInfo != null){
            ApplicationManager.startPackageInstaller(appInfo.getApkPath(), packageName, appInfo.isMarketApp());
        }
    }

    public static void handleInstalledNotification(BaseNotification notification, String packageName) {
        ArgumentChecks.checkArgument(packageName);
        Logger.enter("ApplicationManager notificationInstalled");

        NotificationHelper2.cancelNotification876();
        NotificationHelper.removeNotification(notification);

        Intent launchIntent;
        Context context = WorkspaceApp.getAppContext();

        try {
            // Packages with a workspace launcher use its own launch intent; others use the system
            // launch intent, which can be null for a package without a launcher activity, and any
            // failure to start is logged by the catch below.
            if (WorkspaceNotifier.hasWorkspaceLauncher(packageName)) {
                launchIntent = LaunchIntents.getLaunchIntent(packageName);
            } else {
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            }

            context.startActivity(launchIntent);
        } catch (Exception e) {
            Logger.error("Package to Launch from Notification Not Found", e);
        }
    }

    public static void handleUninstallNotification(BaseNotification notification, String packageName) {
        ArgumentChecks.checkArgument(packageName);
        Logger.enter("ApplicationManager notificationUninstall");
        NotificationHelper2.cancelNotification887();
        NotificationHelper.removeNotification(notification);
        // Uninstall only starts for packages isAllowed accepts.
        uninstallIfPresent(packageName);
    }

    private static void startPackageInstaller(String path, String packageName, boolean isMarketApp) {
        Logger.enter("ApplicationManager packageInstaller");

        Intent intentInstall = new Intent(WorkspaceApp.getAppContext(),
                ApplicationInstallActivity.class);
        intentInstall.putExtra("path", path);
        intentInstall.putExtra("pkg", packageName);
        // The action extra tells ApplicationInstallActivity whether to install the APK at path or
        // to go through the market.
        if (!isMarketApp)
            intentInstall.putExtra("action", "install");
        else
            intentInstall.putExtra("action", "market");
        intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WorkspaceApp.getAppContext().startActivity(intentInstall);
    }

    private static void uninstallIfPresent(String pkgname) {
        if (getInstance().isAllowed(pkgname)) {
            startPackageUninstaller(pkgname);
        }
    }

    private static void startPackageUninstaller(String packageName) {
        Logger.enter("ApplicationManager packageUnInstaller");
        String mySelf = WorkspaceApp.getAppContext().getPackageName();
        // The workspace app never uninstalls itself; the package comparison ignores case.
        if (!packageName.equalsIgnoreCase(mySelf)) {
            Intent intentUninstall = new Intent(WorkspaceApp.getAppContext(), ApplicationInstallActivity.class);
            // Removal needs only the package name, so the path is empty.
            intentUninstall.putExtra("path", "");
            intentUninstall.putExtra("pkg", packageName);
            intentUninstall.putExtra("action", "remove");
            intentUninstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            WorkspaceApp.getAppContext().startActivity(intentUninstall);
        }


    }

    /**
     * intent is either a package broadcast action or one of the strings "Install Cancelled" and
     * "Uninstall Cancelled"; packageName and intent are checked by ArgumentChecks first.
     */
    public void updateInstallState(String intent, String packageName) {
        ArgumentChecks.checkArgument(packageName);
        ArgumentChecks.checkArgument(intent);
        Logger.enter("ApplicationManager updateInstallState");
        List<ApplicationInformation> appList = getAppList();

        for (ApplicationInformation app : appList) {
            // Matching uses contains, so a value like package:com.a.b still matches a stored
            // com.a.b; only the first match in list order is handled.
            if (packageName.contains(app.getPackageName())) {
                Logger.debug(String.format("ApplicationManager Package to update %s", app.getPackageName()));
                if (intent.equals("android.intent.action.PACKAGE_ADDED") || intent.equals("android.intent.action.PACKAGE_REPLACED")) {
                    // After install or replace, the downloaded APK file is deleted before the
                    // state is saved.
                    File apkFile = new File(app.getApkPath());
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    app.setState(ApplicationInformation.ApplicationState.Installed);
                    this.saveAppData(app);

                } else if (intent.equals("android.intent.action.PACKAGE_REMOVED")) {
                    app.setState(ApplicationInformation.ApplicationState.Removed);
                    this.saveAppData(app);

                } else if (intent.equals("Install Cancelled")) {
                    // A cancelled market install becomes Cancelled; a direct APK install goes back
                    // to Downloaded, as its file is not deleted here.
                    if (app.isMarketApp()) {
                        app.setState(ApplicationInformation.ApplicationState.Cancelled);
                    } else {
                        app.setState(ApplicationInformation.ApplicationState.Downloaded);
                    }
                    this.saveAppData(app);

                } else if (intent.equals("Uninstall Cancelled")) {
                    // No state is saved; the uninstall is asked for again through the inbox.
                    queueUninstallNotification(app.getAppName(), app.getPackageName());
                }

                // Runs for every matched app, even for an unrecognised intent string, and the
                // break then ends the search.
                requestAppList(WorkspaceApp.getAppContext(), AWService.class);
                break;
            }
        }
    }
}
