/*
 * Turns stored "OfflineAccessPoliciesV2" groups into app wrapper offline policies. isInstallable
 * reads each group not at status 1, takes its enable flag, maximum offline period and target
 * package, and saves them with the group's profile id through saveOfflinePolicy. matches clears
 * what is stored under a group's profile id. isNoConfigAvailable checks the config's payloads but
 * changes nothing in either case.
 */
package com.lanrilor.workspace.profile.group;

import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.database.ProfileDatabaseManager;

import java.util.List;
import java.util.Set;

/**
 * Pull app wrapper offline access  out of a managed deployment, and apply them into the app wrapper subsystem.
 *
 */
public class OfflineAccessProfile extends ProfileGroup {

    public OfflineAccessProfile() {
        super("Offline Access", "OfflineAccessPoliciesV2");
    }

    public OfflineAccessProfile(final String group_uuid, final int type,
                                final String message_type) {
        super("Offline Access",
                "OfflineAccessPoliciesV2", group_uuid, type,
                message_type);
    }

    @Override
    public boolean isInstallable() {
        return applyOfflineAccess("OfflineAccessPoliciesV2");
    }


    @Override
    public boolean isHidden() {
        return true;
    }

    protected static boolean applyOfflineAccess(final String messageType) {
        List<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile(messageType);
        String complianceProfileId;
        for (ProfileGroup group : groups) {
            // Groups already at status 1 are skipped.
            if (group.getStatus() == 1)
                continue;
            List<ProfileSetting> settings = group.getSettings();
            String packageId = null;
            boolean enableOfflineAccess = false;
            // Stays 0 when there is no MaximumPeriodAllowedOffline setting.
            int maxOfflinePeriod = 0;
            for (ProfileSetting profile : settings) {
                if (profile.getName().equalsIgnoreCase("packageid")) {
                    packageId = profile.getValue();
                }
                if (profile.getName().equalsIgnoreCase("EnableOfflineAccess")) {
                    enableOfflineAccess = Boolean.parseBoolean(profile.getValue());
                }
                // The last matching setting wins. Integer.parseInt throws NumberFormatException on
                // a non-numeric or null value, which ends the method before later groups are
                // saved.
                maxOfflinePeriod = profile.getName().equalsIgnoreCase("MaximumPeriodAllowedOffline") ? Integer.parseInt(profile.getValue()) : maxOfflinePeriod;

            }
            // A blank or missing packageid falls back to the workspace package.
            if (packageId == null || packageId.trim().length() == 0) {
                packageId = "com.lanrilor.workspace";
            }
            complianceProfileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
            AppWrapperSettings.saveOfflinePolicy(packageId,
                    complianceProfileId,
                    enableOfflineAccess,
                    maxOfflinePeriod);
        }
        return true;
    }

    @Override
    public boolean matches(ProfileGroup group) {
        // Clears every app wrapper setting stored under the group's profile id and always returns
        // true.
        String profileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
        Logger.info("AppwrapperOfflineAccess : groupRemoved id : " + profileId);
        AppWrapperSettings.clearProfileSettings(profileId);
        return true;
    }

    @Override
    public boolean canUpgradeTo(final ProfileGroup proposedGroup) {
        if (!shouldReplace(proposedGroup))
            return false;

        return true;
    }

    @Override
    public CharSequence getSummary() {
        return getDescription();
    }

    public String getDescription() {
        return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_offlineaccess_profile_description);
    }

    @Override
    public boolean isNoConfigAvailable(ProfileConfig config) {
        // Returns true whether or not a payload is an OfflineAccessProfile, and resets no stored
        // field, unlike the other app wrapper groups.
        for (ProfileGroup group : config.getPayloads()) {
            if (group instanceof OfflineAccessProfile) {
                return true;
            }
        }
        return true;
    }

    @Override
    public String getDisplayName() {
        return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_offlineaccess_profile_name);
    }
}
