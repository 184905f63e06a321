/*
 * Runs background work requested by action-string intents, one intent at a time on the
 * IntentService worker thread. The action picks one branch: fetch the user profile into
 * preferences, force branding, run general and per-app commands, reconcile registered apps with
 * the managed app catalog, hide or unhide all apps, or log compromised status. A null intent or
 * action, or an action not listed, does no work.
 */
package com.lanrilor.workspace;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.appcatalog.GetManagedAppsListMessage;
import com.lanrilor.workspace.command.WorkspaceCommandManager;
import com.lanrilor.workspace.command.WorkspaceCommandProcessor;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.AppRecord;
import com.lanrilor.workspace.database.RegisteredApp;
import com.lanrilor.workspace.database.RegisteredApplicationDbAdapter;
import com.lanrilor.workspace.enrollment.ApplicationRegistrar;
import com.lanrilor.workspace.profile.group.BrandingProfileGroup;
import com.lanrilor.workspace.settings.troubleshoot.DeviceStatusLogHelper;
import com.lanrilor.workspace.userprofile.UserProfileMessage;
import com.lanrilor.workspace.utility.HmacHeaders;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class WorkspaceIntentService extends IntentService {
    /**
     * The preferences singleton is captured once when the service object is created and is used by
     * the profile branch.
     */
    private final WorkspacePreferences settings = WorkspacePreferences.getInstance();

    public WorkspaceIntentService() {
        super("WorkspaceIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Logger.info("WorkspaceIntentService Intent is null");
            return;
        }

        String action = intent.getAction();

        if (action == null)
            return;

        // Handle action: retrieves user information from console and saves to
        // preferences
        if (action.equals("lanrilor.intent.action.INTENT_ACTION_USER_PROFILE_MESSAGE")) {
            try {
                // send message
                UserProfileMessage msg = new UserProfileMessage();
                // The HMAC header must be set before send, and the attributes are read from the
                // message afterwards.
                msg.setHMACHeader(HmacHeaders.createHmacHeader());
                msg.send();

                // save user type attribute to settings
                String userType = (String) msg.getAttributes().get("AccountType");
                settings.setUserType(userType);

                String userIdentifier = (String) msg.getAttributes().get("UserId");
                settings.setUserIdentifier(userIdentifier);

                String username = (String) msg.getAttributes().get("UserName");
                settings.setEncryptedUserName(username);
                Logger.debug("Received UserId from Console : " + userIdentifier);
            } catch (MalformedURLException e) {
                Logger.error("Error retrieving user information. " + e.getMessage());
            }
        }

        // Handle action: applies the branding settings to the preferences
        else if (action.equals("BrandingSettingsV2")) {
            final BrandingProfileGroup brandingSettings = new BrandingProfileGroup();
            // WorkspaceUpgrader.migrateV2 starts this action when branding is enabled.
            brandingSettings.applyBrandingWithForce(true);
        }
        // Handle action: checks for commands to execute
        else if (action.equals("command_check")) {
            final Bundle extras = intent.getExtras();
            // A missing package extra leaves commandPackage null, so the commands of every
            // registered app run below.
            String commandPackage = extras.getString("package");

            // General commands run before the registered-app check, so they still run when no apps
            // are registered.
            new WorkspaceCommandManager().run(); // general workspace commands

            final ArrayList<RegisteredApp> alRegisteredApps = RegisteredApplicationDbAdapter.getRegisteredApplications();
            if (alRegisteredApps == null || alRegisteredApps.size() <= 0)
                return;
            for (RegisteredApp app : alRegisteredApps) {
                if (commandPackage != null && !commandPackage.equals(app.getPackageName()))
                    continue;
                // A whitelisted package is skipped unless it is also in the app catalog.
                if (AppManager.isPackageWhitelisted(app.getPackageName()) && !AppCatalog.isAppCataloged(app.getPackageName()))
                    continue;
                // Each remaining app gets its own manager built from its package, unique id and
                // key, sharing the single command processor.
                new WorkspaceCommandManager(app.getPackageName(), app.getAppUniqueId(), app.getAppKey(), WorkspaceCommandProcessor.getInstance()).run(); // app-specific commands
            }
        }
        // Handle action: refreshes the managed app list and syncs app registrations
        else if (action.equals("application_list")) {
            try {
                // Any failure fetching the managed app list is only logged, and reconciliation
                // continues with whatever AppCatalog holds.
                new GetManagedAppsListMessage(WorkspaceApp.getAppContext()).send();
            } catch (Exception e) {
                Logger.error("Exception in getting managed apps");
            }

            ArrayList<RegisteredApp> alRegisteredApps = RegisteredApplicationDbAdapter.getRegisteredApplications();
            for (RegisteredApp app : alRegisteredApps) {
                // Third-party apps registered here but no longer cataloged are unregistered.
                if (!AppCatalog.isAppCataloged(app.getPackageName()) && WorkspaceNotifier.isThirdPartyApp(app.getPackageName()))
                    RegisteredApplicationDbAdapter.unregisterApplication(app.getPackageName());
            }
            for (AppRecord app : AppCatalog.getApps()) {
                // Skips this app's own package, compared ignoring case, and all whitelisted
                // packages.
                if (WorkspaceApp.getAppContext().getPackageName().equalsIgnoreCase(app.getPackageName()) || AppManager.isPackageWhitelisted(app.getPackageName()))
                    continue;
                // Only packages that WorkspaceNotifier reports as launcher packages go on to
                // registration.
                if (!WorkspaceNotifier.isLauncherPackage(app.getPackageName()))
                    continue;
                // Despite its name this holds the registered app key; a non-empty key means the
                // app is already registered.
                String packageName = RegisteredApplicationDbAdapter.getRegisteredAppKey(app.getPackageName());
                if (packageName != null && packageName.length() != 0)
                    continue;
                // Catalog apps that pass every filter and have no key are registered with a null
                // second argument and false.
                ApplicationRegistrar.getInstance().registerApplication(app.getPackageName(), null, false);
            }
        }
        // Handle action: hides all apps
        else if ("hide_all_apps".equals(action)) {
            WorkspaceNotifier.hideAllApps();
        }
        // Handle action: unhides all apps
        else if ("uhide_all_apps".equals(action)) {
            // The action string is "uhide_all_apps" as written, and senders must match it exactly.
            WorkspaceNotifier.unhideAllApps();
        }
        // handle action : device status logger
        else if ("device_status_log_utility".equals(action)) {
            DeviceStatusLogHelper.logCompromisedStatus();
        }
    }
}
