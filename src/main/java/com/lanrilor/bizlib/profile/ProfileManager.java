/*
 * Manages stored configuration profiles from arrival to removal. Profile XML is parsed into a
 * ProfileConfig, each group's status is computed and written through the ProfileAdapter, and
 * groups are installed, disabled or removed through the ProfileRepository. Adding runs
 * addProfileXml, then addProfileXmlWithHandler, then addProfile2, then applyPendingProfiles, which
 * calls applyEventProfiles. Install work in applyEventProfiles is serialized on the public lock
 * object. Subclasses supply storage hooks, status adjustment, profile resolution and the reapply
 * and reset behaviour through the abstract methods.
 */
package com.lanrilor.bizlib.profile;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.lanrilor.bizlib.AWApp;
import com.lanrilor.bizlib.alarm.AlarmCanceller;
import com.lanrilor.bizlib.db.AlarmDbAdapter;
import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.bizlib.settings.DeviceStatusProvider;
import com.lanrilor.bizlib.settings.ServerConfig;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.xml.sax.SAXException;

public abstract class ProfileManager {
    private static final String TAG = ProfileManager.class.getSimpleName();
    /**
     * Monitor held by applyEventProfiles for its whole install pass; any other code that
     * synchronizes on it waits for that pass to end, or makes the pass wait.
     */
    public Object lock = new Object();
    /**
     * Adapter behind every profile and group read and write here; it is set once in the
     * constructor.
     */
    protected ProfileAdapter store;

    public ProfileManager(ProfileAdapter dbAdapter) {
        store = dbAdapter;
    }

    /**
     * Returns whatever the adapter gives; the other methods here treat a null list as no profiles.
     */
    public List<ProfileConfig> getProfiles() {
       return store.getAllProfiles();
    }

    /**
     * Passes an IdentityNameResolver, so characteristic names reach the repository unchanged.
     */
    public boolean addProfileXml(String xmlMessage, Context context, DeviceConfig deviceConfig, ProfileRepository repository, DeviceStatusProvider deviceStatus, ServerConfig serverConfig) {
        return addProfileXmlWithHandler(xmlMessage, context, deviceConfig, repository, deviceStatus, serverConfig, new ProfileParser.IdentityNameResolver());
    }


    /**
     * Returns false when the repository is null, the XML is null or empty, parsing yields no
     * profile, or a SAXException is thrown; otherwise it returns the result of addProfile2 for the
     * resolved profile.
     */
    public boolean addProfileXmlWithHandler(final String xmlMessage, Context context, DeviceConfig deviceConfig, ProfileRepository repository, DeviceStatusProvider deviceStatus, ServerConfig serverConfig, StringResolver resolver) {
        boolean success = false;
        if (repository == null) {
            Logger.severe(TAG + ": Cannot add profile without a factory. Factory is null.");
            success = false;
        }
        else if (xmlMessage == null || xmlMessage.length() == 0) {
            Logger.warn(TAG + ": Profile is null or empty.  Skipping add profile.");
            success = false;
        }
        else {
            ProfileParser parser = new ProfileParser(xmlMessage, repository, resolver);
            try {
                parser.parse();
                ProfileConfig config = parser.getProfile();
                // The parser sets its profile only in onProvisioningDoc, so XML without that
                // element leaves it null.
                if(config == null) {
                    Logger.warn(TAG, ": Attempted to parse a null profile: ");
                    success = false;
                }
                else {
                    // The subclass may return a different instance; only the resolved profile is
                    // stored and applied.
                    ProfileConfig resolvedProfile = resolveProfile(context, config);
                    success = addProfile2(resolvedProfile, deviceConfig, repository, deviceStatus, serverConfig);
                }
            } catch (SAXException e) {
                // the profile XML may carry credentials, so it is not logged
                Logger.error(TAG + ": There was an error in parsing the profile: ", e);
                success = false;
            }
        }
        return success;
    }

    /**
     * Any exception ends the sequence and returns false, leaving the store writes already made in
     * place.
     */
    public boolean addProfile2(ProfileConfig profile, DeviceConfig deviceConfig, ProfileRepository repository, DeviceStatusProvider deviceStatus, ServerConfig serverConfig) {
        boolean success = false;
        try {
            Logger.info(TAG, "addProfile()  " + profile.getName());
            storeProfile(profile);

            // When this is false, any locked non-container group marks the profile for a full
            // reapply further down.
            boolean cameraEnabled = isInstalled();
            Logger.debug(TAG + ": insert/update profile " + profile);
            store.deleteObject(profile);

            boolean applyAll = false;
            for (ProfileGroup pg : profile.getPayloads()) {
                // The computed status goes through the subclass hook, and only the adjusted value
                // is written to the store.
                int status = pg.computeStatusRemote(deviceStatus, profile, deviceConfig, repository);
                status = updateGroupStatus(pg, status);

                if (!cameraEnabled && pg.isLocked() && !pg.isContainerGroup()) {
                    applyAll = true;
                }
                Logger.debug(TAG + ": updating profile group " + pg);
                store.updateGroupStatus(pg.getUuid(), status);
            }

            // Applies every stored group, not only this profile's, so other profiles' pending
            // groups may be installed here too.
            applyPendingProfiles(repository, deviceStatus, serverConfig);
            // A reapply needs both a locked non-container group seen while isInstalled was false
            // and an enabled secure channel.
            if (applyAll && serverConfig.isSecureChannelEnabled()) {
                reapplyProfiles();
            }
            deleteProfile(profile);
            // Profiles with geofences get status 6, and listeners get the record read back from
            // the store; all others get status 1.
            if (profile.hasGeoFences()) {
                store.updateStatus(profile.getIdentifier(), 6);
                notifyProfileUpdated(store.getProfileByUniqueId(profile.getIdentifier()));
            } else {
                store.updateStatus(profile.getIdentifier(), 1);
            }
            // The package name comes from the "packageid" parameter that ProfileParser picks up,
            // or from the profile constructor when no such parameter was present.
            ProfileBroadcaster.getInstance(AWApp.getContext2()).notifySdkUpdate(profile.getPackageName());

            success = true;
        }
        catch (Exception e) {
            Logger.error(TAG + ": There was an error in parsing the profile: ", e);
            success = false;
        }
        return success;
    }

    /**
     * Runs in three phases: every stored group is marked active when it supports removal; groups
     * stored with status -1 are applied; then each group is told its active state. A single
     * inactive group is enough to trigger the disabled pass.
     */
    protected void applyPendingProfiles(ProfileRepository repository, DeviceStatusProvider deviceStatus, ServerConfig serverConfig) {
        Logger.debug(TAG + ": Applying all PENDING profiles(if any) ");

        List<ProfileConfig> allProfiles = store.getAllProfiles();
        if (allProfiles != null) {
            for (ProfileConfig profile : allProfiles) {
                for (ProfileGroup group : profile.getPayloads()) {
                    group.setActive(group.supportsRemoval());
                }
            }
        }

        // Status -1 is also the value applyEventProfiles writes for groups it defers.
        applyEventProfiles(deviceStatus, serverConfig, -1);
        boolean shouldDisableAllProfiles = false;

        if (allProfiles != null) {
            for (ProfileConfig profile : allProfiles) {
                for (ProfileGroup group : profile.getPayloads()) {
                    group.onStateChanged(group.isActive());
                    shouldDisableAllProfiles |= !group.isActive();
                }
            }
        }

        if (shouldDisableAllProfiles) {
            applyDisabledProfiles(repository, deviceStatus, serverConfig);
        }
    }

    /**
     * Only rooted devices apply the groups stored with status 3; on other devices this does
     * nothing.
     */
    public void applyDisabledProfiles(ProfileRepository repository, DeviceStatusProvider deviceStatus, ServerConfig serverConfig) {
        Logger.debug(TAG + ": Applying all DISABLED profiles(if any) ");
        if (deviceStatus.isRooted()) {
            applyEventProfiles(deviceStatus, serverConfig, 3);
        }

    }

    /**
     * Does nothing unless groups with the given status exist, the secure channel is enabled and
     * the device is encrypted. For each group it picks a status: offline gives 2 and a later
     * reset; beacon disabled with a locked non-container group gives 2 and a later reapply; not
     * applicable gives -1; exclusive groups install at once; other groups are queued for rooted
     * devices. A status is written only when it differs from the one passed in.
     */
    public void applyEventProfiles(DeviceStatusProvider deviceStatus, ServerConfig serverConfig, int status) {
        List<ProfileGroup> groups = store.getGroupsByType(status);
        if (groups != null && !groups.isEmpty() && serverConfig.isSecureChannelEnabled()) {
            if (deviceStatus.isEncrypted()) {
                synchronized (lock) {
                    try {
                        // Checked again after taking the lock, because the encryption state may
                        // have changed while this thread waited.
                        if (deviceStatus.isEncrypted()) {
                            boolean wasIncomplete = false;
                            boolean shouldReset = true;
                            List<ProfileGroup> profileGroups = new ArrayList<ProfileGroup>();
                            // Read once, so every install in this pass records the same console
                            // version.
                            String consoleVersion = serverConfig.getConsoleVersion();
                            Logger.debug(TAG + ": Applying profiles with " + consoleVersion);
                            for (ProfileGroup group : groups) {
                                Logger.debug(TAG, "Applying pending/suspended/disabled profile of type: " + group.getType() + ", " + status);
                                boolean isBeaconEnabled = serverConfig.isBeaconEnabled();
                                int groupStatus;

                                // Once any group sees the server offline, shouldReset stays false,
                                // and the final step calls resetProfiles instead of
                                // reapplyProfiles.
                                if (!serverConfig.isOnline()) {
                                    groupStatus = 2;
                                    shouldReset = false;
                                    wasIncomplete = true;
                                } else if (!isBeaconEnabled && group.isLocked() && !group.isContainerGroup()) {
                                    groupStatus = 2;
                                    wasIncomplete = true;
                                } else if (!group.isApplicable()) {
                                    Logger.info(TAG, "Deferring apply profile based on shouldInstallProfile flag");
                                    groupStatus = -1;
                                } else if (group.isExclusive()) {
                                    try {
                                        group.install();
                                        serverConfig.setConsoleVersionValue(consoleVersion);
                                        int currentStatus = store.getStatus(group.getUuid());
                                        // Example: called with 3 and the store still holds 3 after
                                        // install, so the group becomes 1. Called with -1, the
                                        // stored -1 is excluded, so groupStatus stays -1, equals
                                        // the input and is not written. Stored 0, 4 or 5 are never
                                        // promoted.
                                        if (currentStatus == status && currentStatus != 0 && currentStatus != 5
                                                && currentStatus != 4 && currentStatus != -1) {
                                            groupStatus = 1;
                                        } else {
                                            groupStatus = status;
                                        }
                                    } catch (Exception e) {
                                        Logger.severe("Error while applying pending profile in applyEventProfiles, " + e.toString(), e);
                                        groupStatus = status;
                                    }
                                } else {
                                    // Non-exclusive groups are installed only after the loop, so
                                    // every exclusive group in the list goes first; on devices
                                    // that are not rooted they keep their status.
                                    if (deviceStatus.isRooted()) {
                                        profileGroups.add(group);
                                    }
                                    groupStatus = status;
                                }

                                if (groupStatus != status) {
                                    store.updateGroupStatus(group.getUuid(), groupStatus);
                                }
                            }
                            // Uses the same promotion rule as the exclusive branch; a failure is
                            // logged for that group alone and the rest still install.
                            for (ProfileGroup group : profileGroups) {
                                try {
                                    Logger.debug(TAG, "Applying profiles");
                                    group.install();
                                    serverConfig.setConsoleVersionValue(consoleVersion);
                                    int currentStatus = store.getStatus(group.getUuid());
                                    if (currentStatus == status && currentStatus != 0 && currentStatus != 5
                                            && currentStatus != 4 && currentStatus != -1) {
                                        store.updateGroupStatus(group.getUuid(), 1);
                                    }

                                } catch (Exception e) {
                                    Logger.severe(TAG + ": Error while applying ready profiles in applyEventProfiles, " + e.toString(), e);
                                }
                            }

                            // A reset caused by the server being offline takes precedence over a
                            // reapply caused by a locked group.
                            if (!shouldReset) {
                                resetProfiles();
                            } else if (wasIncomplete) {
                                reapplyProfiles();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception in the pass ends up here; the lock is released when the
                        // synchronized block exits.
                        Logger.error(TAG + ": exception while applying profiles", e);
                    }
                }
            }
        }
    }

    /**
     * Needs an enabled secure channel and an enrolled device. It installs exclusive groups first,
     * then non-exclusive groups on rooted devices. The first exception ends all remaining
     * installs.
     */
    public void applyProfiles(ProfileRepository repository, DeviceStatusProvider deviceStatus, ServerConfig serverConfig, List<ProfileGroup> activeProfileGroups) {
        // A null or empty list does nothing.
        if (activeProfileGroups == null || activeProfileGroups.size() == 0) {
            // I got no active profile groups!
        } else {
            if (serverConfig.isSecureChannelEnabled()) {
                if (deviceStatus.isEnrolled()) {
                    try {
                        // First install exclusive profiles
                        for (ProfileGroup profileGroup : activeProfileGroups) {
                            if (profileGroup.isExclusive()) {
                                profileGroup.install();
                            }
                        }
                        // Then install non-exclusive profiles
                        for (ProfileGroup profileGroup : activeProfileGroups) {
                            if (!profileGroup.isExclusive() && deviceStatus.isRooted()) {
                                profileGroup.install();
                            } else {
                                Logger.debug(TAG + ": Device not currently compliant, not applying profile. Profile Type: " + profileGroup.getType());
                            }
                        }
                    } catch (Exception ex) {
                        Logger.severe(TAG + ": An unexpcected error occurred during apply profiles: " + ex.getMessage());
                    } catch (NoSuchMethodError e) {
                        Logger.severe(TAG + ": No such method program error during apply profiles.  Contact your software provider.");
                    }
                } else {
                    Logger.debug(TAG + ": Device admin status not present! Profiles not applied.");
                }
            }
        }
    }

    /**
     * Reads the uid from the XML and removes that profile; a parse or other exception returns
     * false.
     */
    public boolean removeProfileXml(String xmlText, ProfileRepository repository) {
        boolean success = true;
        ProfileUidParser parser = new ProfileUidParser(xmlText);
        try {
            parser.parse();
            success = removeProfile(parser.getProfileUid(), repository);
        } catch (Exception e) {
            Logger.error("There was an error in parsing the profile.", e);
            success = false;
        } catch (NoSuchMethodError e) {
            Logger.severe("No such method program error during remove profile.  Contact your software provider.");
            success = true;
        }
        return success;
    }

    /**
     * Removes each stored profile by its key; the result of each removal is not checked, so one
     * failure does not stop the others.
     */
    public void removeAllProfiles(ProfileRepository repository) {
        List<ProfileConfig> profiles = store.getAllProfiles();
        if (profiles != null) {
            for (ProfileConfig profile : profiles) {
                removeProfile(profile.getKey(), repository);
            }
        }
    }

    /**
     * Works in a fixed order: each group's handler saves the group, the group rows are deleted,
     * the profile row is deleted, then each handler removes its group. A null or empty uid, or an
     * unknown profile, returns true with no change. An exception stops the removal and returns
     * false, leaving the steps already done in place.
     */
    public boolean removeProfile(String uid, ProfileRepository profileRepository) {
        try {
            final String profileUid = uid;
            if (profileUid != null && profileUid.length() > 0) {
                ProfileConfig profile = store.getProfileByUniqueId(profileUid);
                if (profile != null) {
                    Vector<ProfileGroup> profileGroups = profile.getPayloads();
                    for (ProfileGroup groups : profileGroups) {
                        ProfileGroup pGroup = profileRepository.findGroup(groups.getType());
                        pGroup.saveGroup(groups);
                    }
                    for (ProfileGroup groups : profileGroups) {
                        store.deleteGroupsByUuid(groups.getKey());
                    }

                    store.deleteProfile(profileUid);

                    for (ProfileGroup groups : profileGroups) {
                        ProfileGroup pGroup = profileRepository.findGroup(groups.getType());
                        pGroup.removeGroup(groups);
                    }
                }
            }
        } catch (Exception e) {
            Logger.severe("An unexpected exception occurred while removing profile with id " + uid + ": " + e.getMessage());
            return false;
        } catch (NoSuchMethodError e) {
            Logger.severe("No such method program error.  Contact your software provider.");
            return false;
        }
        return true;
    }

    /**
     * Alarms are cancelled only when both a receiver class and an alarm adapter are given.
     * Exclusive groups of every profile are disabled first; then, profile by profile, the other
     * groups are disabled, the group and profile rows are deleted, and each handler removes its
     * groups.
     */
    public void disableProfiles(Context context, ProfileRepository profileRepository, Class<? extends BroadcastReceiver> aReceiver, AlarmDbAdapter alarmAdapter) {

        if (aReceiver != null && alarmAdapter != null) {
            AlarmCanceller canceller = new AlarmCanceller(context, alarmAdapter);
            canceller.cancelAll(context, aReceiver);
        }

        List<ProfileConfig> allProfiles = store.getAllProfiles();

        if (allProfiles != null) {
            for (ProfileConfig profile : allProfiles) {
                // Null entries are skipped in this first pass.
                if (profile == null) continue;

                try {
                    Vector<ProfileGroup> profileGroups = profile.getPayloads();
                    for (ProfileGroup groups : profileGroups) {
                        if (groups.isExclusive()) {
                            ProfileGroup pGroup = profileRepository.findGroup(groups.getType());
                            pGroup.disableGroup(groups);
                        }
                    }
                } catch (Exception e) {
                    // An error ends the exclusive pass for this profile only; the next profile is
                    // still processed.
                    Logger.severe("An unexpected error occurred disabling profile with id " + profile.getIdentifier() + ": " + e.toString());
                } catch (NoSuchMethodError e) {
                    Logger.severe("No such method program error.  Contact your software provider.");
                }
            }
            for (ProfileConfig profile : allProfiles) {
                try {
                    if (profile != null) {
                        Vector<ProfileGroup> profileGroups = profile.getPayloads();
                        for (ProfileGroup groups : profileGroups) {
                            if (groups.isExclusive()) continue;
                            ProfileGroup pGroup = profileRepository.findGroup(groups.getType());
                            pGroup.disableGroup(groups);
                        }
                        for (ProfileGroup groups : profileGroups) {
                            store.deleteGroupsByUuid(groups.getKey());
                        }
                    }
                } catch (Exception e) {
                    Logger.severe("An unexpected error occurred disabling profile with id " + profile.getKey() + ": " + e.toString());
                } catch (NoSuchMethodError e) {
                    Logger.severe("No such method program error.  Contact your software provider.");
                }
                // The profile row is deleted even when disabling or row deletion above failed for
                // this profile.
                store.deleteProfile(profile.getKey());

                try {
                    if (profile != null) {
                        Vector<ProfileGroup> profileGroups = profile.getPayloads();
                        for (ProfileGroup groups : profileGroups) {
                            ProfileGroup pGroup = profileRepository.findGroup(groups.getType());
                            pGroup.removeGroup(groups);
                        }
                    }
                } catch (Exception e) {
                    Logger.severe("An unexpected error occurred sending disabling intent for profile with id " + profile.getKey() + ": " + e.toString());
                } catch (NoSuchMethodError e) {
                    Logger.severe("No such method program error.  Contact your software provider.");
                }
            }
        }
    }


    /**
     * Returns the status that addProfile2 actually stores for the group.
     */
    protected abstract int updateGroupStatus(ProfileGroup group, int status);

    /**
     * Its result replaces the parsed profile for every later step in addProfile2.
     */
    protected abstract ProfileConfig resolveProfile(Context context, ProfileConfig profile);

    /**
     * Called first in addProfile2, before any store write or status change.
     */
    protected abstract void storeProfile(ProfileConfig profile);

    /**
     * Called after the pending groups are applied and before the profile's final status is
     * written.
     */
    protected abstract void deleteProfile(ProfileConfig profile);

    protected abstract boolean isInstalled();

    /**
     * Called when locked or beacon-blocked groups could not be fully applied.
     */
    public abstract void reapplyProfiles();

    /**
     * Receives the record read back from the store after its status was set to 6.
     */
    protected abstract void notifyProfileUpdated(ProfileConfig profile);

    /**
     * Called from applyEventProfiles when the server was found offline.
     */
    public abstract void resetProfiles();
}
