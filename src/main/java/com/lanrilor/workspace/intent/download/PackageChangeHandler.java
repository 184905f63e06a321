/*
 * Reacts to package broadcasts. It first tells the launcher model, then updates hiding, email and
 * Traveler setup, registration, and app-wrapper state by action, and finally refreshes the
 * environment checker. ADDED and CHANGED share the hiding step. REPLACED and the
 * external-application actions reach only the launcher and the refresh.
 */
package com.lanrilor.workspace.intent.download;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.bizlib.appmanagement.AppManager;
import com.lanrilor.email.configuration.EmailConfigurationClient;
import com.lanrilor.email.configuration.EmailConfigurationHelper;
import com.lanrilor.launcher.LauncherModel;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.WorkspaceUpgrader;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.RegisteredApplicationDbAdapter;
import com.lanrilor.workspace.enrollment.ApplicationRegistrar;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.profile.group.LotusNotesProfileGroup;
import com.lanrilor.workspace.ui.wizard.EmailSetupWizard;
import com.lanrilor.workspace.ui.wizard.StageChecks;

public class PackageChangeHandler implements IntentHandler
{
    @Override
    public void handle(Context context, Intent intent)
    {
        // The launcher hears every action first, including ones the switch below ignores.
        notifyLauncher(context, intent);
        switch(intent.getAction())
        {

            case Intent.ACTION_PACKAGE_ADDED :
                // On ADDED, the hiding check runs before the setup and registration in
                // onPackageAdded.
                onPackageUpdated(intent);
                onPackageAdded(intent, context);
                WorkspaceNotifier.refreshAppServices(context, null);
                AppWrapperSettings.handlePackageEvent(context, intent);
                break;

            case Intent.ACTION_PACKAGE_REMOVED :
                onPackageRemoved(context, intent);
                AppWrapperSettings.handlePackageEvent(context, intent);
                break;

            case Intent.ACTION_PACKAGE_CHANGED :
                onPackageUpdated(intent);
                break;

            case Intent.ACTION_PACKAGE_RESTARTED :
                AppWrapperSettings.handlePackageEvent(context, intent);
                break;
            default:
                break;
        }
        // The environment checker refreshes after every action, handled or not.
        WorkspaceApp.getInstance().getEnvironmentChecker().refresh();
    }

	private void onPackageUpdated(Intent intent)
	{
	    WorkspacePreferences preferences = WorkspacePreferences.getInstance();
        // Hiding applies only when the device is enrolled and app hiding is enabled.
        if(!preferences.isDeviceEnrolled() || !preferences.isAppHidingEnabled())
        {
        	return;
        }
		// A data URI of "package:com.example.app" gives "com.example.app"; the intent must carry
		// data.
		String packageName = intent.getData().toString().replace("package:", "");
		// Hides Workspace apps, and also cataloged apps that have a Workspace launcher.
		if(WorkspaceNotifier.isWorkspaceApp(packageName) || (AppCatalog.isAppCataloged(packageName) &&
                WorkspaceNotifier.hasWorkspaceLauncher(packageName)))
		{
			WorkspaceNotifier.hideApp(packageName);
		}
	}
	
    private void onPackageAdded(Intent intent, Context context)
    {
        String packageName = intent.getData().toString().replace("package:", "");
        
        // An empty package name stops all the setup steps below.
        if(packageName == null || packageName.equalsIgnoreCase(""))
        {
        	return;
        }
        
        // EXTRA_REPLACING defaults to false. An update that re-adds an email package skips the
        // email setup.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if(EmailConfigurationHelper.isEmailPackage(packageName) && !replacing)
        {
            EmailConfigurationClient.getInstance();
            EmailConfigurationHelper.clearInstallNotifications();
            NotificationHelper2.cancelNotification894();
            // While the email setup stage is pending, the wizard opens marked EmailClientDriven;
            // otherwise the configuration is just synced.
            if(StageChecks.isEmailSetup())
            {
                Intent emailInitialConfig = new Intent(WorkspaceApp.getInstance(), EmailSetupWizard.class);
                emailInitialConfig.putExtra("EmailClientDriven", true);
                emailInitialConfig.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                WorkspaceApp.getInstance().startActivity(emailInitialConfig);
            }
            else
            {
                EmailConfigurationHelper.syncConfiguration();
            }
        }

        if( LotusNotesProfileGroup.isTravelerPackage(packageName))
        {
            // Clears the Traveler install and ready notifications, then lets the profile group
            // notify again if it is configured.
            NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_INSTALL);
            NotificationHelper2.cancelNotification897();
            NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_CONFIGURATION_READY);
            LotusNotesProfileGroup.notifyIfConfigured();
        }

		// Cataloged apps are registered, except the three own packages matched case-insensitively.
		if (AppCatalog.isAppCataloged(packageName) &&!packageName.equalsIgnoreCase("com.lanrilor.browser") && !packageName.equalsIgnoreCase("com.lanrilor.contentlocker") && !packageName.equalsIgnoreCase("com.lanrilor.email"))
		{
            ApplicationRegistrar.getInstance().registerApplication(packageName, null, false);
		}
    }

    private void onPackageRemoved(Context context, Intent intent)
    {
        String packageName = intent.getData().toString().replace("package:", "");

        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);

        // When this app's own package is being replaced, the upgrader runs.
        if (packageName.equalsIgnoreCase(context.getPackageName()) && replacing)
		{
			WorkspaceUpgrader upgrader = new WorkspaceUpgrader();
            upgrader.upgrade(WorkspaceApp.getInstance());
		}
        else if(!replacing && (AppCatalog.isAppCataloged(packageName) || AppManager.isPackageWhitelisted(packageName)) &&
                packageName!=null && !packageName.equalsIgnoreCase(""))
        {
            // Unregisters only when a cataloged or whitelisted package is removed for good; a
            // replaced package keeps its registration.
            RegisteredApplicationDbAdapter.unregisterApplication(packageName);
        }
    }

    private void notifyLauncher(Context context, Intent intent)
    {
        LauncherModel launcherModel = WorkspaceApp.getInstance().getLauncherController();
        // When there is no launcher controller, the launcher notice is skipped.
        if(launcherModel != null)
        {
            launcherModel.onReceive2(context, intent);
        }
    }

}
