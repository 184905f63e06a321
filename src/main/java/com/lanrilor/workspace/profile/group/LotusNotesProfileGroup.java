/*
 * Configures the Notes Traveler email client from a stored profile group and tracks its setup
 * through notifications. Once the wizard has reached the email setup stage, isInstallable collects
 * the Host and UserName settings of every group of this profile and writes them to a properties
 * file on external storage. It then posts either a "configuration ready" or an "install Traveler"
 * notification. Both matches and canUpgradeTo start a background WipeAppData request to Traveler
 * and then delete that properties file. All state shared between methods lives outside the object:
 * the profile database, the notification lists and the file.
 */
package com.lanrilor.workspace.profile.group;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.easclientinfo.ClientInfoProvider;
import com.lanrilor.workspace.easclientinfo.ClientInfoRegistry;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.ui.wizard.WizardStage;
import com.lanrilor.workspace.utility.UiUtils;
import com.pelrara.android.common.mdm.ICSRequest;
import com.pelrara.android.common.mdm.ICSResponse;
import com.pelrara.android.common.mdm.TravelerServiceBridge;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

/**
 * This class represents the Lotus Notes Profile Group .
 */

public class LotusNotesProfileGroup extends PostWizardProfileGroup
{
    /**
     * Looked up through PackageManager to detect installation, and passed to the install
     * notification and the client-info lookup.
     */
    public static final String TRAVELER_PACKAGE = "com.pelrara.sync.traveler";

    private static final String CATEGORY = "LotusClient";
    /**
     * Passed to the superclass and used as the key for fetching every group of this profile from
     * the database.
     */
    private static final String LOTUS_NOTES_PROFILE_ID = "com.lanrilor.android.eas.lotusnotes";

    /**
     * Setting names are matched case-insensitively in getServerSettings.
     */
    private static final String USERNAME = "UserName";
    private static final String HOSTNAME = "Host";

    /**
     * Keys written into the properties file that Traveler reads at first start.
     */
    private static final String SERVER = "com.pelrara.mobileInstall.SERVER";
    private static final String USERID = "com.pelrara.mobileInstall.USER_ID";

    /**
     * Both names start with a separator, but File(parent, child) still joins them under the
     * external storage root as Lotus/TravelerInit.properties.
     */
    private static final String PROPS_FILE_DIR = "/Lotus";
    private static final String PROPS_FILE_NAME = "/TravelerInit.properties";

    @Override
    public CharSequence getSummary()
    {
        return getReadyDescription();
    }

    public LotusNotesProfileGroup()
    {
        super(CATEGORY, LOTUS_NOTES_PROFILE_ID);
    }

    public LotusNotesProfileGroup(String name, int id, String uniqueId)
    {
        super(CATEGORY, LOTUS_NOTES_PROFILE_ID, name, id, uniqueId);
    }

    @Override
    public boolean isInstallable()
    {
        ProfileAdapter db = ProfileDatabaseManager.getInstance();

        boolean ready = false;
        // Before the email setup stage the method returns true and marks every group with status
        // 4. After that stage ready stays false, and the call only performs side effects.
        if(!super.isStageReached(WizardStage.EmailSetup))
        {
            ready = true;

            // Before the email setup stage, set status 4 on every Lotus Notes profile group.
            Vector<ProfileGroup> profileGroups = ProfileDatabaseManager.getInstance().getGroupsByProfile(LOTUS_NOTES_PROFILE_ID);
            for(ProfileGroup group : profileGroups)
            {
                db.updateGroupStatus(group.getUuid(), 4);
            }
        }
        else
        {
            // The list is filled in the order the settings are stored, so a group holding Host
            // then UserName gives [host, user], and these become server and userId here.
            List<String> values = LotusNotesProfileGroup.getServerSettings();
            if(values!=null && values.size()>0)
            {
                writeInitProperties(values.get(0), values.get(1));
                if (isTravelerInstalled())
                {
                    showConfigurationReadyNotification();
                }
                else
                {
                    // prompt to install the Traveler package
                    showInstallNotification(TRAVELER_PACKAGE);
                }
                // Client info for Traveler is resolved whether or not the package is installed.
                ClientInfoProvider.resolveAsync(ClientInfoRegistry.getClientInfo(TRAVELER_PACKAGE));
            }
        }
        return ready;
    }

    @Override
    public boolean matches(ProfileGroup other)
    {
        // Each call starts a wipe request and deletes the properties file. It returns false only
        // when external storage is not mounted.
        return wipeAppDataAndClearStorage();
    }

    @Override
    public boolean canUpgradeTo(ProfileGroup other)
    {
        return wipeAppDataAndClearStorage();
    }

    public String getReadyDescription()
    {
        Context context = WorkspaceApp.getAppContext();
        return context.getResources().getString(R.string.email_lotus_configuration_ready_desc);
    }

    public static List<String> getServerSettings()
    {
        ProfileAdapter profileAdapter = ProfileDatabaseManager.getInstance();
        Vector<ProfileGroup> profileGroups = profileAdapter.getGroupsByProfile(LOTUS_NOTES_PROFILE_ID);

        List<String> values = new ArrayList<String>();
        try
        {
            // Values from all groups are appended. Two configured groups yield four entries, but
            // callers use only the first two.
            for(ProfileGroup group : profileGroups)
            {
                List<ProfileSetting> settings = group.getSettings();
                for (ProfileSetting setting : settings)
                {
                    if (setting.getName().equalsIgnoreCase(HOSTNAME))
                    {
                        values.add(setting.getValue());
                    }
                    else if (setting.getName().equalsIgnoreCase(USERNAME))
                    {
                        values.add(setting.getValue());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.debug("There was an error in parsing the GeoFence profile.");
        }
        return values;
    }

    private boolean isTravelerInstalled()
    {
        String pkg = getTravelerPackageName();
        // True exactly when the PackageManager lookup found the Traveler package.
        return !(pkg == null);
    }

    private static void showConfigurationReadyNotification()
    {
        // Old reapply and ready entries are removed first, so the list holds one ready entry after
        // each call. New entries get a random UUID and an empty package string.
        NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY);
        NotificationHelper2.cancelNotification897();
        NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_CONFIGURATION_READY);
        NotificationHelper2.showEmailLotusConfigReady();
        NotificationHelper.add(NotificationFactory.create(NotificationType.EMAIL_LOTOUS_CONFIGURATION_READY,
                WorkspaceApp.getAppContext().getResources().getString(R.string.email_lotus_configuration_ready_title),
                WorkspaceApp.getAppContext().getResources().getString(R.string.email_lotus_configuration_ready_desc),
                new Date(), UUID.randomUUID().toString(), "", 0));
    }

    public static void showInstallNotification(String pkg)
    {
        // Same replace-then-add pattern as the ready notification. Here the package name is stored
        // in the entry.
        NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_INSTALL);
        NotificationHelper2.showEmailLotusInstall();
        NotificationHelper.add(NotificationFactory.create(NotificationType.EMAIL_LOTOUS_INSTALL,
                WorkspaceApp.getAppContext().getResources().getString(R.string.email_lotus_install_title),
                WorkspaceApp.getAppContext().getResources().getString(R.string.email_lotus_install_desc),
                new Date(), UUID.randomUUID().toString(), pkg, 0));
    }

    private boolean wipeAppDataAndClearStorage()
    {

        Runnable noteTravelerCommand = new Runnable()
        {
            @Override
            public void run()
            {
                // Sends WipeAppData with an empty JSON body and waits up to 10000 ms. A null
                // response or code 1 ends silently, and any other code is logged.
                ICSRequest request = new ICSRequest("WipeAppData", "{}");
                TravelerServiceBridge travelerServiceBridge = new TravelerServiceBridge();
                ICSResponse response = travelerServiceBridge.sendRequest(WorkspaceApp.getAppContext(), request, 10000L);
                if (response == null || response.getResponseCode() == 1)
                {
                    return;
                }
                Logger.debug("Failed to wipe Notes Traveler app data. Response code: " + response.getResponseCode());
            }
        };

        Thread thread = new Thread(noteTravelerCommand);
        // The thread is not joined, so the storage checks and file deletion below run without
        // waiting for Traveler's answer.
        thread.start();

        // The wipe request has already been started even when this returns false.
        if (!isExternalStorageMounted())
        {
            Logger.debug("External storage is not present");
            return false;
        }

        // On Marshmallow or newer without write permission, a reapply notification is posted and
        // true is returned. The file is left in place and the install and ready notifications are
        // kept.
        if (UiUtils.isMarshmallowOrNewer() && !WorkspaceNotifier.canWriteExternalStorage()) //Check if storage permission has not been present
        {
            NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY);
            NotificationHelper.add(NotificationFactory.create(NotificationType.EMAIL_LOTOUS_CONFIGURATION_PROFILE_REAPPLY,
                    WorkspaceApp.getAppContext().getString(R.string.lotus_email_profile_apply_failed), WorkspaceApp.getAppContext().getString(R.string.lotus_email_storage_permission),
                    new Date(), UUID.randomUUID().toString(), WorkspaceApp.getAppContext().getString(R.string.lotus_email_storage_permission), 0));
            return true;
        }

        NotificationHelper2.cancelEmailLotusInstall();
        NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_INSTALL);

        NotificationHelper2.cancelNotification897();
        NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_CONFIGURATION_READY);

        File propFile;
        File path = Environment.getExternalStorageDirectory();
        File dir = new File(path, PROPS_FILE_DIR);
        // The directory is created if absent, then the file and the directory are deleted.
        // Deleting the directory succeeds only if it is empty, so other files in it keep it.
        dir.mkdirs();
        propFile = new File(dir, PROPS_FILE_NAME);
        propFile.delete();
        dir.delete();
        return true;
    }

    public static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. A read-only mount state is treated as not mounted.
        return (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState());
    }

    public static String getTravelerPackageName()
    {
        PackageInfo pInfo = null;
        try
        {
            PackageManager pm = WorkspaceApp.getAppContext().getPackageManager();
            // The lookup throws when the package is absent, which leaves pInfo null. Any other
            // exception is handled the same way.
            pInfo = pm.getPackageInfo(TRAVELER_PACKAGE, 0);
        }
        catch (Exception ex)
        {
            // package is not installed
        }

        return pInfo == null ? null : pInfo.packageName;
    }

    public static void writeInitProperties(String server, String userId)
    {
        FileOutputStream out = null;
        try
        {
            // Properties are built before the storage check, so nothing is written when storage is
            // missing.
            Properties props = new Properties();
            props.setProperty(SERVER, server);
            props.setProperty(USERID, userId);

            if (!isExternalStorageMounted())
            {
                Logger.debug("External storage is not present");
                return;
            }

            File propsFile;
            File path = Environment.getExternalStorageDirectory();
            File dir = new File(path, PROPS_FILE_DIR);
            dir.mkdirs();
            propsFile = new File(dir, PROPS_FILE_NAME);
            // Open or write failures are only logged. The file may then be absent or partly
            // written, and the caller is not told.
            try
            {
                out = new FileOutputStream(propsFile);
                props.store(out, null);
            }
            catch (FileNotFoundException e)
            {
                Logger.debug(e.getMessage());
            }
            catch (IOException e)
            {
                Logger.debug(e.getMessage());
            }


        }
        finally
        {
            // The stream is closed only if it was opened. A failed close is logged and swallowed.
            if(null != out)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    Logger.debug(e.getMessage());
                }
            }
        }

    }

    @Override
    public String getDisplayName()
    {
        Context context = WorkspaceApp.getAppContext();
        return context.getResources().getString(R.string.email_lotus_configuration_ready_name);
    }

    public static void notifyIfConfigured()
    {
        // Any collected setting is enough. The install notification is cleared and the ready
        // notification shown without checking whether Traveler is installed.
        List<String> values = getServerSettings();
        if (values != null && values.size() > 0)
        {
            NotificationHelper.removeByType(NotificationType.EMAIL_LOTOUS_INSTALL);
            NotificationHelper2.cancelEmailLotusInstall();
            showConfigurationReadyNotification();
        }
    }

    public static boolean isTravelerPackage(String packageName)
    {
        String traveler = getTravelerPackageName();
        // False when Traveler is not installed, even if packageName equals the constant, and false
        // for a null argument.
        return (traveler != null && traveler.equals(packageName));
    }

    @Override
    public ProfileType getProfileType()
    {
        return ProfileType.EmailLotusClientProfileGroup;
    }
}
