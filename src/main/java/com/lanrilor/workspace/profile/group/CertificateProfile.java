/*
 * Describes the hidden Certificate profile group for the "CredentialsSettingsV2" message type and
 * reads certificate settings out of stored groups. isInstallable walks every stored group of that
 * type, builds a CertificateSettings for each, marks the group with status 1 in the profile
 * database, and always returns true. CertificateSettings copies the named settings of one group
 * into public fields and Base64-decodes the certificate data as it goes. The static getters build
 * a fresh CertificateSettings from the given profile's own settings on each call, so every call
 * parses and decodes again.
 */
package com.lanrilor.workspace.profile.group;

import android.util.Base64;

import com.lanrilor.bizlib.model.CertificateInstaller;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.database.ProfileDatabaseManager;

import java.util.List;
import java.util.Set;

public class CertificateProfile  extends ProfileGroup {
    public CertificateProfile() {
        super("Certificate", "CredentialsSettingsV2");
    }

    public CertificateProfile(final String group_uuid, final int type,
                              final String message_type) {
        super("Certificate", "CredentialsSettingsV2", group_uuid, type, message_type);
    }

    @Override
    public boolean isInstallable() {
        return applyCertificates("CredentialsSettingsV2");
    }
    @Override
    public boolean isHidden() {
        return true;
    }

    /**
     * Groups already at status 1 are not skipped here, unlike in the app wrapper groups, so each
     * call revisits and re-marks every group of the type.
     */
    protected boolean applyCertificates(String messageType) {
        List<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile(messageType);
        for (ProfileGroup group : groups) {
            ProfileDatabaseManager.getInstance().findGroupsByValue(group.getUuid(), CertificateProfileGroup.certificateUuidKeys);
            // Parsing runs inside the CertificateSettings constructor. A malformed CertificateData
            // value makes the Base64 decode throw IllegalArgumentException, which leaves the loop
            // before this group is marked.
            this.new CertificateSettings(group);
            ProfileDatabaseManager.getInstance().updateGroupStatus(group.getUuid(), 1);
        }
        return true;
    }

    /**
     * Returns null for a null profile. Otherwise it returns the raw Base64 text of the profile's
     * CertificateData setting, or the empty string when there is no such setting.
     */
    public static String getCertificateData(CertificateProfile profile) {
        if (profile != null) {
            return profile.new CertificateSettings(profile).certificateData;
        }
        return null;
    }

    public static String getCertificatePassword(CertificateProfile profile) {
        if (profile != null) {
            return profile.new CertificateSettings(profile).password;
        }
        return null;
    }

    /**
     * This is an inner, non-static class, so creating one needs an enclosing CertificateProfile;
     * that is why the code uses the this.new and profile.new forms. String fields start empty
     * rather than null, except packageId, which stays null when there is no packageid setting.
     */
    public class CertificateSettings {

        public String packageId;
        public byte[] certificateBytes = null;
        public String password = "";
        public String thumbprint = "";
        public String certificateData = "";
        public String certificateType = "";
        public String certificateName = "";
        public String label = "";

        public CertificateSettings(final ProfileGroup group) {
            this.parseSettings(group);
        }

        private void parseSettings(final ProfileGroup group) {
            List<ProfileSetting> certificateSettings = group.getSettings();

            // Names match case-insensitively, and when a name appears more than once the last
            // setting wins.
            for (ProfileSetting profileSetting : certificateSettings) {
                if (profileSetting.getName().equalsIgnoreCase("CertificateName")) {
                    this.certificateName = profileSetting.getValue();
                    // A null name stays null; any other name is passed through
                    // CertificateInstaller.toAliasName.
                    this.certificateName = this.certificateName != null ? CertificateInstaller.toAliasName(this.certificateName) : null;
                } else if (profileSetting.getName().equalsIgnoreCase("CertificateData")) {
                    this.certificateData = profileSetting.getValue();
                    this.certificateBytes = Base64.decode(this.certificateData, Base64.DEFAULT);
                } else if (profileSetting.getName().equalsIgnoreCase("CertificatePassword")) {
                    this.password = profileSetting.getValue();
                } else if (profileSetting.getName().equalsIgnoreCase("CertificateThumbprint")) {
                    this.thumbprint = profileSetting.getValue();
                } else if (profileSetting.getName().equalsIgnoreCase("CertificateType")) {
                    this.certificateType = profileSetting.getValue();
                } else if (profileSetting.getName().equalsIgnoreCase("packageid")) {
                    this.packageId = profileSetting.getValue();
                }
            }
        }
    }

    @Override
    public boolean matches(ProfileGroup profileGroup) {
        return true;
    }

    @Override
    public boolean canUpgradeTo(ProfileGroup profileGroup) {
        if (!shouldReplace(profileGroup)) {
            return false;
        }
        return true;
    }

    @Override
    public CharSequence getSummary() {
        return getDescription();
    }

    public String getDescription() {
        return WorkspaceApp.getAppContext().getResources().getString(R.string.certificates_profile_description);
    }

    @Override
    public String getDisplayName() {
        return WorkspaceApp.getAppContext().getResources().getString(R.string.certificates_profile_name);
    }
}
