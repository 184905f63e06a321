/*
 * Adapts the library profile manager to this app. Installs, removals and applies go through the
 * shared ProfileGroupFactory together with the app's context, preferences, state manager and
 * enterprise manager, while the storage and status hooks do nothing. It also checks whether a
 * stored Wi-Fi payload matches the current SSID, and it keeps the answer in wifiPasswordRequired
 * until a caller resets it. getInstance hands out one shared instance, and the base class receives
 * the profile database at construction.
 */
package com.lanrilor.workspace.profile;

import android.content.Context;

import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileUidParser;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.AppStateManager;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.profile.group.WifiProfileGroup;

import java.util.List;

public class ProfileManager extends com.lanrilor.bizlib.profile.ProfileManager {

    /**
     * Set by the constructor, so the first getInstance call creates the instance and later calls
     * reuse it.
     */
    private static ProfileManager instance;

    private WorkspacePreferences workspacePreferences = WorkspacePreferences.getInstance();
    /**
     * Only checkWifiProfile sets this flag to true, and only setWifiPasswordRequired clears it, so
     * it persists between checks.
     */
    private boolean wifiPasswordRequired = false;
    /**
     * Taken from the factory singleton at construction; setProfileGroupFactory can replace it for
     * later install, remove and apply calls.
     */
    private ProfileGroupFactory profileGroupFactory = ProfileGroupFactory.getInstance();

    public static ProfileManager getInstance() {
        return instance != null ? instance : new ProfileManager();
    }

    private ProfileManager() {
        super(ProfileDatabaseManager.getInstance());
        instance = this;
    }

    public boolean installProfile(String profileXml) {

        try {
            // Any exception from the base call is swallowed and reported only as false, with
            // nothing logged.
            return super.addProfileXml(profileXml, WorkspaceApp.getAppContext(), WorkspacePreferences.getInstance(), profileGroupFactory, AppStateManager.getInstance(), EnterpriseManagerFactory.create());
        } catch (Exception e) {
            return false;
        }

    }

    @Override
    protected ProfileConfig resolveProfile(Context context, ProfileConfig profileConfig) {
        {
            // Returns the config unchanged, so no resolution step happens here.
            return profileConfig;
        }
    }

    @Override
    protected void storeProfile(ProfileConfig profile) {
    }

    @Override
    protected void deleteProfile(ProfileConfig profile) {
    }


    @Override
    protected boolean isInstalled() {
        // Always reports that nothing is installed.
        return false;
    }

    @Override
    protected void notifyProfileUpdated(ProfileConfig profile) {
    }

    @Override
    protected int updateGroupStatus(ProfileGroup group, int newStatus) {
        return newStatus;
    }


    public boolean removeProfileXml(String xml) {
        return super.removeProfileXml(xml, profileGroupFactory);
    }

    @Override
    public void reapplyProfiles() {

    }

    @Override
    public void resetProfiles() {
    }

    public void applyProfiles(List<ProfileGroup> groups) {
        super.applyProfiles(profileGroupFactory, AppStateManager.getInstance(), EnterpriseManagerFactory.create(), groups);
    }

    /**
     * Returns the profile uid, or null when parsing throws, in which case the error is logged.
     */
    public String parseProfileXml(String profileXml) {
        ProfileUidParser uidParser = new ProfileUidParser(profileXml);
        String id = null;
        try {
            uidParser.parse();
            id = uidParser.getProfileUid();
        } catch (Exception e) {
            Logger.error("There was an error in parsing the profile.", e);
        }
        return id;
    }

    // flags whether a stored Wifi payload of the profile targets the SSID the device is on now
    public void checkWifiProfile(String profileXml) {

        // id is null when the XML cannot be parsed.
        String id = parseProfileXml(profileXml);
        ProfileAdapter adapter = ProfileDatabaseManager.getInstance();
        ProfileConfig oldProfile = adapter.getProfileByUniqueId(id);
        if (oldProfile != null) {

            List<ProfileGroup> oldGroups = oldProfile.getPayloads();

            for (ProfileGroup group : oldGroups) {
                // Only com.lanrilor.android.wifi payloads are checked, using an exact,
                // case-sensitive match.
                if("com.lanrilor.android.wifi".equals(group.getType())) {
                    ProfileSettings settings = WifiProfileGroup.buildProfile(group.getSettings(),
                            group.getUuid());
                    // The profile name is compared with the SSID both bare and wrapped in double
                    // quotes, ignoring case. For SSID Office, profiles named office and "Office"
                    // both match.
                    String name2 = "\""+workspacePreferences.getPresentSsid() + "\"";
                    if (settings.getName().equalsIgnoreCase(workspacePreferences.getPresentSsid()) || settings.getName().equalsIgnoreCase(name2)) {
                        // This only ever sets the flag to true, so a later non-matching payload
                        // leaves an earlier true in place.
                        wifiPasswordRequired = true;
                    }
                    Logger.debug("" + wifiPasswordRequired);
                }
            }
        }
    }

    /**
     * The factory that builds the groups of installed, removed and applied profiles.
     */
    public void setProfileGroupFactory(ProfileGroupFactory profileGroupFactory) {
        this.profileGroupFactory = profileGroupFactory;
    }

    public boolean isWifiPasswordRequired() {
        return wifiPasswordRequired;
    }

    public void setWifiPasswordRequired(boolean wifiPasswordRequired) {
        this.wifiPasswordRequired = wifiPasswordRequired;
    }

}
