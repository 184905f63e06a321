/*
 * Keeps the launcher's notifications and EAS profile groups in step with the email app and sends
 * stored email configurations to EmailConfigurationClient. handleIntent is the entry point for
 * broadcasts, and dispatches on the actionType extra to notification removal, per-user profile
 * deletion or resending one user's configuration. syncConfiguration sends only the first stored
 * configuration through createAccount, and the client calls it back when its service connects
 * while a configuration is pending. The notification methods pair a change in the
 * NotificationHelper list with a cancel call on NotificationHelper2.
 */
package com.lanrilor.email.configuration;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.lanrilor.bizlib.appmanagement.GooglePlayChecker;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.easclientinfo.ClientInfoProvider;
import com.lanrilor.workspace.easclientinfo.EmailClientInfo;
import com.lanrilor.workspace.notification.BaseNotification;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.notification.NotificationStore;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.profile.group.EmailExchangeProfileGroup;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class EmailConfigurationHelper
{

    /**
     * Replace the configuration-ready notification for the given payload.
     * @param easId
     */
    public static void notifyConfigurationReady(String easId)
    {
        // Resets the status of EAS profile groups before the notification is replaced; the
        // argument has no effect.
        deleteEasProfiles(0);

        List<BaseNotification> notifications = NotificationHelper.getAll();
        for (BaseNotification eachNotification : notifications)
        {
            // easId must be non-null, since equalsIgnoreCase is called on it; only
            // configuration-ready entries whose payload matches it, ignoring case, are removed.
            if (easId.equalsIgnoreCase(eachNotification.getPayload()) && eachNotification.getType().equals(NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY))
            {
                NotificationHelper.removeByUniqueId(eachNotification.getUniqueId());
            }
        }

        NotificationHelper2.cancelNotification894();

        // A new random unique id is used each time, and the payload holds easId so that later
        // calls and deleteNotification can find this entry again.
        NotificationHelper.add(NotificationFactory.create(NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY,
                WorkspaceApp.getAppContext().getResources().getString(R.string.email_configuration_ready_title),
                WorkspaceApp.getAppContext().getResources().getString(R.string.email_configuration_ready_desc),
                new Date(), UUID.randomUUID().toString(), easId,0));


    }

    /**
     * Notify about required AWEmail install
     */
    public static void notifyInstallRequired()
    {
        deleteEasProfiles(5);

        /*
         * Without Google Play only the install notification is cleared
         */

        if (!GooglePlayChecker.isGooglePlayAvailable(WorkspaceApp.getAppContext()))
        {
            NotificationHelper2.cancelNotification893();
            NotificationHelper.removeByType(NotificationType.AWEMAIL_INSTALL_NOTIFICATION);
        }
        else
        {

            // Existing install entries for the email package are deleted from the store before a
            // new one is added, so repeated calls replace the entry instead of adding another.
            NotificationStore.deleteByTypeAndPayload(NotificationType.AWEMAIL_INSTALL_NOTIFICATION, "com.lanrilor.email");
            NotificationHelper2.cancelNotification893();

            NotificationHelper.add(NotificationFactory.create(NotificationType.AWEMAIL_INSTALL_NOTIFICATION,
                    WorkspaceApp.getAppContext().getResources().getString(R.string.admin_message),
                    WorkspaceApp.getAppContext().getResources().getString(R.string.awemail_install_notification_desc),
                    new Date(), UUID.randomUUID().toString(), "com.lanrilor.email",0));
        }
    }

    /**
     * Get the package name of the installed AwEmail app, or null if it is not installed
     */
    public static String getEmailPackageName()
    {
        PackageInfo packageInfo = null;

        try
        {
            // getPackageInfo throws when the package is absent; the exception is swallowed and
            // null is returned.
            packageInfo = WorkspaceApp.getAppContext().getPackageManager().getPackageInfo("com.lanrilor.email", 0);
        }
        catch (Exception e)
        {
            // not installed
        }
        String packageName = null;
        if(packageInfo != null)
        {
            packageName = packageInfo.packageName;
        }

        return packageName;
    }

    public static boolean isEmailInstalled()
    {
        return getEmailPackageName() != null;
    }

    /**
     * Check if the Given package is Email package
     *
     * @param packageName
     * @return true if package is Email Package
     */
    public static boolean isEmailPackage(String packageName)
    {
        boolean isEmailPackage = false;
        // Called on the constant, so a null packageName gives false instead of an exception.
        if("com.lanrilor.email".equalsIgnoreCase(packageName))
        {
            isEmailPackage = true;
        }
        return isEmailPackage;
    }

    /**
     * Clear all AwEmail install notifications
     */
    public static void clearInstallNotifications()
    {
        List<BaseNotification> notifications = NotificationHelper.getAll();
        for(BaseNotification notification: notifications)
        {
            // Only install notifications whose payload is exactly the email package name are
            // removed, and the matching cancel is repeated for each one found.
            if(notification.getType() == NotificationType.AWEMAIL_INSTALL_NOTIFICATION
                    && notification.getPayload().equals("com.lanrilor.email"))
            {
                NotificationHelper.removeNotification(notification);
                NotificationHelper2.cancelNotification893();
            }
        }
    }

    /**
     * Send the first email configuration to Email
     */
    public static void syncConfiguration()
    {
        // Install notifications are cleared first, because reaching this point means the email
        // service is available.
        clearInstallNotifications();
        NotificationHelper2.cancelNotification893();

        // Getting the instance starts a bind if there is no service yet, so createAccount below
        // may wait up to 5000 ms and then mark the configuration as pending.
        EmailConfigurationClient emailConfigClient = EmailConfigurationClient.getInstance();
        List<EmailContainerConfiguration> emailConfigs = EmailExchangeProfileGroup.getConfigurations(false);
        if (emailConfigs != null && emailConfigs.size() > 0)
        {
            // Only the first configuration from the list is sent, even when more than one is
            // stored.
            emailConfigClient.createAccount(emailConfigs.get(0));
            EmailClientInfo clientInfo = new EmailClientInfo(WorkspaceApp.getAppContext() ,"com.lanrilor.email");
            // Starts resolving client information for the email package without waiting for the
            // result.
            ClientInfoProvider.resolveAsync(clientInfo);

        }
    }

    /**
     * Set the status of every EAS profile group whose status is not 1 to 0.
     * The argument is not used.
     */
    public static void deleteEasProfiles(int targetGroup)
    {
        List<ProfileGroup> profileGroups = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.eas.lanrilor");

        for(ProfileGroup profileGroup: profileGroups)
        {
            // Groups with status 1 keep their status; every other group in the EAS profile is set
            // to 0.
            if(profileGroup.getStatus() != 1)
            {
                ProfileDatabaseManager.getInstance().updateGroupStatus(profileGroup.getUuid(), 0);
            }
        }
    }

    /**
     * Delete the EAS profile groups of the given user.
     *
     * @param userName
     */
    private static void deleteProfileForUser(String userName)
    {
        List<EmailContainerConfiguration> emailConfigs = EmailExchangeProfileGroup.getConfigurations(false);
        if (emailConfigs != null && emailConfigs.size() > 0)
        {
            for (EmailContainerConfiguration emailContainerConfg : emailConfigs)
            {
                // The user name must match a stored configuration exactly, including case, before
                // any group is looked at.
                if (emailContainerConfg.userName.equals(userName))
                {
                    List<ProfileGroup> profileGroups = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.eas.lanrilor");
                    for (ProfileGroup profileGroup : profileGroups)
                    {
                        List<ProfileSetting> profileSettings = profileGroup.getSettings();
                        for (ProfileSetting profileSetting : profileSettings)
                        {
                            // Here the setting name and value are matched ignoring case, and the
                            // group is deleted by its key for each matching setting.
                            if (profileSetting.getName().equalsIgnoreCase("UserName")
                                    && profileSetting.getValue().equalsIgnoreCase(userName))
                            {
                                ProfileDatabaseManager.getInstance().deleteGroupsByUuid(profileGroup.getKey());
                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Handle Intent passed from Broadcast Receiver
     *
     * @param intent
     */
    public static void handleIntent(Intent intent)
    {
        // The actionType extra must be present, since equalsIgnoreCase is called on it; an unknown
        // action does nothing.
        String actionType = intent.getStringExtra("actionType");

        if (actionType.equalsIgnoreCase("deleteNotification"))
        {
            deleteNotification(intent.getStringExtra("payload"));
        }
        else if (actionType.equalsIgnoreCase("deleteProfile"))
        {
            deleteProfileForUser(intent.getStringExtra("payload"));
        }
        else if (actionType.equalsIgnoreCase("sendConfiguration"))
        {
            sendConfiguration(intent.getStringExtra("payload"));
        }
    }

    /**
     * Send configuration to the Email App.
     *
     * @param userName
     */
    private static void sendConfiguration(String userName)
    {
        List<EmailContainerConfiguration> emailConfigs = EmailExchangeProfileGroup.getConfigurations(false);
        for (EmailContainerConfiguration emailConfig : emailConfigs)
        {
            // Every configuration whose user name matches, ignoring case, is sent, so duplicate
            // user names send more than one.
            if (emailConfig.userName.equalsIgnoreCase(userName))
            {
                EmailConfigurationClient.getInstance().updateConfiguration(emailConfig);
            }
        }
    }

    /**
     * Remove configuration-ready notifications for the given payload.
     *
     * @param userName
     */
    private static void deleteNotification(String userName)
    {
        // A missing payload does nothing; otherwise the cancel below runs even if no notification
        // matched.
        if (userName != null)
        {
            List<BaseNotification> notifications = NotificationHelper.getAll();
            for (BaseNotification eachNotification : notifications)
            {
                if (userName.equalsIgnoreCase(eachNotification.getPayload())
                        && eachNotification.getType().equals(NotificationType.AWEMAIL_CONTAINER_CONFIGURATION_READY))
                {
                    NotificationHelper.removeByUniqueId(eachNotification.getUniqueId());
                }
            }
            NotificationHelper2.cancelNotification894();
        }
    }
}
