/*
 * Turns stored Wi-Fi profile groups into Android network configurations and keeps the device,
 * group status and user notifications in step with them. buildProfile parses a group's name/value
 * settings into a ProfileSettings, and loadWifiProfiles filters groups by their credential state;
 * a group that still needs a password gets status 0 and a notification. installConfigurations then
 * runs buildProfileMap, updateExistingConfigs, addNewConfigs, saveConfiguration and
 * activateNetwork in that order, passing a shared placeholder profile and a network id between
 * them so that one enabled profile gets connected. matches removes device networks whose SSID no
 * stored profile still uses.
 */
package com.lanrilor.workspace.profile.group;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanrilor.bizlib.db.ProfileAdapter;
import com.lanrilor.bizlib.model.CertificateDefinition;
import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.enterprise.BaseEnterpriseManager;
import com.lanrilor.workspace.enterprise.EnterpriseManagerFactory;
import com.lanrilor.workspace.notification.NotificationHelper2;
import com.lanrilor.workspace.notification.NotificationFactory;
import com.lanrilor.workspace.notification.NotificationHelper;
import com.lanrilor.workspace.notification.NotificationStore;
import com.lanrilor.workspace.notification.NotificationType;
import com.lanrilor.workspace.profile.ProfileSettings;
import com.lanrilor.workspace.utility.WifiConfigHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

// TODO Please split this class into more appropriate classes.
@SuppressWarnings("SpellCheckingInspection")
public class WifiProfileGroup extends ProfileGroup
{

    public WifiProfileGroup()
    {
        // Both constructors pass the same type string that the database lookups in this class
        // query by.
        super("Wifi", "com.lanrilor.android.wifi");
    }

    /**
     * Variant for a group that already has a uuid, numeric type and key.
     */
    public WifiProfileGroup(String uuid, int type, String key)
    {
        super("Wifi", "com.lanrilor.android.wifi", uuid, type, key);
    }

    /**
     * Finds the stored Wi-Fi group whose password field equals certificateUUID, ignoring case,
     * then adds that network to the device and connects to it if it is marked active. Returns true
     * when no group matches and when a failure inside the WifiManager block is only logged.
     * Returns false only when the system service is missing or an exception escapes the outer
     * block.
     */
    @SuppressWarnings("unused")
    public boolean applyCertificateProfile(String certificateUUID)
    {
        // Starts true and is only cleared by the outer catch, so "no matching profile" also
        // reports success.
        boolean result = true;
        try
        {
            // load the profile from the database
            List<ProfileGroup> settings = ProfileDatabaseManager.getInstance()
                    .getGroupsByProfile("com.lanrilor.android.wifi");

            // Loop through saved wifi configurations to find the one tied to the installed certificate
            ProfileSettings currentProfile = null;
            // The first matching group wins because of the break. buildProfile wraps the password
            // in quotes, so a stored value abc is compared as "\"abc\"" against certificateUUID.
            for (ProfileGroup aSetting : settings)
            {
                Logger.debug("Wifi : saved profile groups " + aSetting.getName());
                // A full rebuild also looks up certificates for groups that carry a certificate
                // UUID.
                ProfileSettings wifiProfile = buildProfile(aSetting.getSettings(), aSetting.getUuid());
                // if the certificate uuid of this profile matches, it is the profile to configure
                if (wifiProfile.getPassword() != null && wifiProfile.getPassword().equalsIgnoreCase(certificateUUID))
                {
                    currentProfile = wifiProfile;
                    break;
                }
            }

            if (currentProfile == null)
            {
                Logger.warn("Wifi : Could not find wificonfiguration tied to cert " + certificateUUID);
            }
            else
            {
                WifiConfigHelper.prepareProfile(currentProfile);

                try
                {

                    WifiManager wifiManager = (WifiManager) WorkspaceApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager == null)
                    {
                        // One of two paths that return false; the other is the outer catch.
                        return false;
                    }

                    // The radio is switched on before adding the network. The result of
                    // setWifiEnabled is not checked here.
                    if (!wifiManager.isWifiEnabled())
                    {
                        wifiManager.setWifiEnabled(true);
                    }

                    // This id is used only for the first enableNetwork call; the later connect
                    // goes by the SSID lookup.
                    int id = WifiConfigHelper.addNetwork(currentProfile, wifiManager);

                    // Setting new profile to active
                    currentProfile.setSelected(true);

                    if (currentProfile.isEnabled())
                    {
                        // Passing false enables the network without disabling others. The
                        // configuration is saved only when this first step succeeds.
                        boolean bEnabled = wifiManager.enableNetwork(id, false);
                        if (bEnabled)
                        {
                            wifiManager.saveConfiguration();

                            // If no configured network has this quoted SSID, found is null and the
                            // resulting exception is logged by the inner catch, leaving result
                            // true.
                            WifiConfiguration found = WifiConfigHelper.getConfigurationBySsid(wifiManager, currentProfile.getName());
                            // Passing true disables every other configured network, so reassociate
                            // then connects to this one.
                            bEnabled = wifiManager.enableNetwork(found.networkId, true);

                            if (bEnabled)
                            {
                                wifiManager.reassociate();
                                Logger.debug("Wifi : Network set to active.");
                            }
                            else
                            {
                                Logger.debug("Wifi : Could not reassociate network.");
                            }
                        }
                        else
                        {
                            Logger.debug("Wifi : Could not set network to active.");
                        }
                    }
                }
                catch (Exception e)
                {
                    // Failures while talking to WifiManager are logged as warnings only and do not
                    // change result.
                    Logger.warn("Wifi : WifiConfiguration issue addNewConfigs " + e.toString(), e);
                }
            }
        }
        catch (Exception e)
        {
            // Reached for failures outside the WifiManager block, such as the database query or
            // buildProfile.
            Logger.error("Wifi : Error while applying profiles with certificates", e);
            result = false;
        }

        return result;
    }

    /**
     * Keys profiles by their quoted SSID and has side effects. It clears and re-posts
     * certificate-install notifications, and it copies the last enabled profile that did not get
     * such a notification into newProfile. For example, with enabled profiles A then B, newProfile
     * ends up holding B's settings.
     */
    private HashMap<String, ProfileSettings> buildProfileMap(ProfileSettings newProfile,
                                                             List<ProfileSettings> profiles)
    {
        // The map is sized to the list; duplicate SSIDs make it hold fewer entries than the list.
        HashMap<String, ProfileSettings> profileMap = new HashMap<>(profiles.size());

        if (profiles.size() > 0)
        {
            // Clears every pending certificate-install notification so that only the ones posted
            // in this loop remain. With an empty list the old ones are left in place.
            NotificationHelper.removeByType(NotificationType.INSTALL_WIFI_CERTIFICATE);
        }

        // Build map.
        BaseEnterpriseManager enterpriseManager = EnterpriseManagerFactory.create();
        for (ProfileSettings profile : profiles)
        {
            // Add all profiles to a map needed for the next step.
            if (!profileMap.containsKey(profile.getName()))
            {
                profileMap.put(profile.getName(), profile);
            }
            else
            {
                // Removing and then putting has the same effect as a plain put: the last profile
                // with a given SSID replaces earlier ones.
                profileMap.remove(profile.getName());
                profileMap.put(profile.getName(), profile);
            }

            boolean isCertificateNotificationShown = false;
            if (profile.getPassword() != null && !enterpriseManager.isSupported())    // Password holds the uuid of the cert
            {
                // Add notification to install the certificate
                isCertificateNotificationShown = true;
                // A profile that gets this notification is also skipped by addNewConfigs under the
                // same test, so it is never installed in this pass.
                notifyCertificateInstall(profile.getName(), profile.getPassword());
            }

            // Find the configuration we should set to active.
            if (profile.isEnabled() && !isCertificateNotificationShown)
            {
                // Each qualifying profile overwrites the previous copy, so list order decides
                // which enabled profile becomes the one to activate.
                newProfile.updateSettings(profile.getName(), profile.getKey(), profile.isEnabled(),
                        profile.isHidden(), profile.getSecurityType(), profile.getPassword(),
                        profile.getCertificateUuid(), profile.getCaCertificateUuid(), profile.getEapType(),
                        profile.getSecondPhaseAuth(), profile.getAnonymousIdentity(),
                        profile.getCertificateName(),profile.getCaCertificateName(),
                        profile.getIdentity(),profile.getEnterprisePassword(),
                        profile.isRestrictionEnabled(),
                        profile.isFusionSettingsEnabled(), profile.isFusion80211dSet(),
                        profile.isFusion80211dEnabled(), profile.getCountryCode(), profile.isCountryCodeSet(),
                        profile.isRfBandSet(), profile.is24RfBandSet(), profile.get24RfBandChannel(),
                        profile.is5RfBandSet(), profile.is5RfBandEnabled(), profile.get5RfBandChannel());

            }
        }

        return profileMap;
    }

    /**
     * For each device configuration whose SSID is a map key, overwrites its preSharedKey with the
     * profile key and pushes it with updateNetwork. Returns the id updateNetwork gave for the
     * configuration whose SSID matches newProfile's name ignoring case, or -1 if none matched.
     */
    private int updateExistingConfigs(ProfileSettings newProfile, WifiManager wifiManager,
                                      HashMap<String, ProfileSettings> profilesToAdd,
                                      Vector<WifiConfiguration> existingConfigurations)
    {
        int id = -1;

        // Sweep over existing configurations and update rather than add if present
        for (WifiConfiguration anExistingConfiguration : existingConfigurations)
        {
            Logger.debug("WifiConfiguration update " + anExistingConfiguration.SSID);

            // The map lookup is exact, while the active-profile test below ignores case. Both
            // compare quoted SSIDs, because buildProfile quotes names the same way
            // WifiConfiguration.SSID does.
            if (profilesToAdd != null && anExistingConfiguration.SSID != null && profilesToAdd.containsKey(anExistingConfiguration.SSID))
            {
                try
                {
                    Logger.debug("WifiConfiguration update, remove from add " + anExistingConfiguration.SSID);

                    // Only the pre-shared key is refreshed; every other field keeps its value on
                    // the device.
                    anExistingConfiguration.preSharedKey = profilesToAdd.get(anExistingConfiguration.SSID).getKey();
                    int updatedId = wifiManager.updateNetwork(anExistingConfiguration);
                    if (newProfile != null && anExistingConfiguration.SSID.equalsIgnoreCase(newProfile.getName()))
                    {
                        // updateNetwork returns -1 on failure, so a failed update of the active
                        // SSID leaves id at -1.
                        id = updatedId;
                    }

                    // Removal is gated on id, not on updatedId. Once the active SSID is updated,
                    // each later match is dropped from the map, but matches handled before it stay
                    // and are added again by addNewConfigs. For example, with device order [B, A]
                    // and A active, B stays in the map and A is dropped.
                    if (id != -1)
                    {
                        profilesToAdd.remove(anExistingConfiguration.SSID);
                    }
                }
                catch (Exception e)
                {
                    Logger.warn("WifiConfiguration issue addNewConfigs " + e.toString(), e);
                }
            }
        }

        return id;
    }

    /**
     * Adds every profile left in the map to the device. Returns the id from updateExistingConfigs
     * unless an enabled added profile has newProfile's name, in which case the new network id
     * replaces it.
     */
    private int addNewConfigs(ProfileSettings newProfile, int id, HashMap<String, ProfileSettings> profilesToAdd,
                              WifiManager wifiManager)
    {
        // Add new configurations
        BaseEnterpriseManager enterpriseManager = EnterpriseManagerFactory.create();
        for (ProfileSettings wifiProfile : profilesToAdd.values())
        {
            Logger.debug("WifiConfiguration add " + wifiProfile.getName());

            // Skip certificate based profiles while the enterprise manager is not supported
            if ( wifiProfile.getPassword() != null && !enterpriseManager.isSupported() )
            {
                Logger.debug("WifiConfiguration Skipping install as cert is not installed for " + wifiProfile.getName());
            }
            else
            {
                try
                {
                    // addNetwork is called for each remaining entry, so a profile whose SSID is
                    // already on the device but stayed in the map is added again.
                    int newAdd = WifiConfigHelper.addNetwork(wifiProfile, wifiManager);

                    // Setting new profile to active
                    wifiProfile.setSelected(true);

                    if (wifiProfile.isEnabled())
                    {
                        if (newProfile != null && wifiProfile.getName().equalsIgnoreCase(newProfile.getName()))
                        {
                            id = newAdd;
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failed add is logged and the loop goes on with the next profile.
                    Logger.warn("WifiConfiguration issue addNewConfigs " + e.toString(), e);
                }
            }
        }

        return id;
    }

    /**
     * Connects to network id using newProfile's SSID and radio settings. A negative id means no
     * active profile was resolved, and then nothing is done.
     */
    private void activateNetwork(int id, WifiManager wifiManager, ProfileSettings newProfile)
    {
        // Enable and connect with the active network
        if (id >= 0)
        {
            // Make sure the radio is on!
            if (!wifiManager.isWifiEnabled())
            {
                // Unlike the other callers, this logs whether switching the radio on worked, but
                // it carries on either way.
                if (wifiManager.setWifiEnabled(true))
                {
                    Log.v("LanriLor", "WiFi radio enabled.");
                }
                else
                {
                    Log.v("LanriLor", "Could not turn WiFi radio on.");
                }
            }

            // The first enable does not disable other networks. Saving, restrictions and the
            // connect attempt happen only if it succeeds.
            boolean fEnable = wifiManager.enableNetwork(id, false);
            if (fEnable)
            {
                wifiManager.saveConfiguration();
                // apply radio restrictions if enabled
                if (newProfile.isRestrictionEnabled())
                {
                    // Radio restrictions are applied after the configuration is saved and before
                    // the connect, and only when the profile asks for them.
                    final BaseEnterpriseManager enterpriseManager = EnterpriseManagerFactory.create();
                    enterpriseManager.applyRestrictions(newProfile.isFusionSettingsEnabled(),
                            newProfile.isFusion80211dSet(), newProfile.isFusion80211dEnabled(),
                            newProfile.getCountryCode(), newProfile.isCountryCodeSet(),
                            newProfile.isRfBandSet(), newProfile.is24RfBandSet(),
                            newProfile.get24RfBandChannel(), newProfile.is5RfBandSet() , newProfile.is5RfBandEnabled(),
                            newProfile.get5RfBandChannel());
                }

                // Looks the network up again by quoted SSID. A missing entry makes found null, and
                // the dereference on the next line then throws.
                WifiConfiguration found = WifiConfigHelper.getConfigurationBySsid(wifiManager, newProfile.getName());
                // Passing true disables all other configured networks before reassociate.
                fEnable = wifiManager.enableNetwork(found.networkId, true);

                if (fEnable)
                {
                    wifiManager.reassociate();
                    Log.v("LanriLor", "Network set to active.");
                }
                else
                {
                    Log.v("LanriLor", "Could not reassociate network.");
                }

            }
            else
            {
                Log.v("LanriLor", "Could not set network to active.");
            }
        }
    }
    
    /**
     * Has side effects: it sets the check-for-command preference and, when any profile passes
     * loadWifiProfiles, installs all of them. A true return means an install was run, not that
     * every network was added.
     */
    @Override
    public boolean isInstallable()
    {
        // Set on every call, even when there is nothing to install.
        WorkspacePreferences.getInstance().setCheckForCmd(true);

        boolean isInstallable = false;

        //Load wifi config profiles that are valid to be installed
        List<ProfileSettings> profilesToInstall = loadWifiProfiles();

        if (profilesToInstall.size() > 0)
        {//Install the wifi configuration profiles to the device.
            installConfigurations(profilesToInstall);
            isInstallable = true;
        }

        return isInstallable;
    }

    // TODO Please refactor this method.
    // Please reorganize code for more efficient performance
    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public final boolean matches(ProfileGroup profile)
    {
        // Always returns true; its work is cleanup. Each stored SSID is counted, the count for the
        // given group's SSID is lowered by one (or set to 0 when absent), and every SSID left at 0
        // is removed from the device. For example, stored A, A, B with given B gives {A:2, B:0},
        // so B's network is removed.
        List<ProfileSettings> profilesToAdd = loadWifiProfiles();

        // Taken before any removal; removeUnusedNetworks reads network ids from this snapshot.
        Vector<WifiConfiguration> existingConfigurations = WifiConfigHelper.getConfiguredNetworks();

        // Reconstruct the new active profile if any
        ProfileSettings newProfile = buildProfile(profile.getSettings(), profile.getUuid());

        // Count the profiles per SSID
        HashMap<String, Integer> map = countSsids(profilesToAdd);
        adjustSsidCount(map, newProfile);

        // Sweep to remove any Workspace config that is not currently selected
        removeUnusedNetworks(map, existingConfigurations);

        NotificationHelper2.cancelNotification874();
        // Removes the certificate-install notification whose payload is this group's uuid.
        NotificationStore.deleteByTypeAndPayload(NotificationType.INSTALL_WIFI_CERTIFICATE, profile.getUuid());

        WifiConfigHelper.prepareProfile(newProfile);

        // Adding an empty string turns a null key into "null", giving the payload
        // "null##TOKEN#DELIM##". This is the same form notifyPasswordRequired stores, so the
        // delete finds it.
        NotificationStore.deleteByTypeAndPayload(NotificationType.WIFI_PWD_NOTIFICATION, appendDelimiter(profile.getKey() + ""));
        NotificationHelper2.cancelNotification890();
        return true;
    }

    /**
     * Counts how many profiles share each quoted SSID; for example A, A, B gives {A:2, B:1}. The
     * remove then put is the same as a single put.
     */
    private HashMap<String, Integer> countSsids(List<ProfileSettings> profilesToAdd)
    {
        // Count the profiles per SSID
        HashMap<String, Integer> map = new HashMap<>();
        for (ProfileSettings wifiProfile : profilesToAdd)
        {
            if (map.containsKey(wifiProfile.getName()))
            {
                Integer count = map.get(wifiProfile.getName());
                map.remove(wifiProfile.getName());
                map.put(wifiProfile.getName(), count + 1);
            }
            else
            {
                map.put(wifiProfile.getName(), 1);
            }
        }

        return map;
    }

    /**
     * Lowers the count for newProfile's SSID by one, or inserts 0 for an SSID no stored profile
     * has. Either way an SSID used only by this group ends at 0 and is marked for removal.
     */
    private void adjustSsidCount(HashMap<String, Integer> map, ProfileSettings newProfile)
    {
        // Discount the SSID of the given profile
        if (map.containsKey(newProfile.getName()))
        {
            Integer count = map.get(newProfile.getName());
            map.remove(newProfile.getName());
            map.put(newProfile.getName(), count - 1);
        }
        else
        {
            map.put(newProfile.getName(), 0);
        }
    }

    /**
     * Only SSIDs with a count of exactly 0 are removed. If no configuration matches, -1 is passed
     * to removeNetwork and its failure is only logged.
     */
    private void removeUnusedNetworks(HashMap<String, Integer> map, List<WifiConfiguration> configs)
    {
        // Remove any configured networks no longer in the set
        for (String keyString : map.keySet())
        {
            Integer count = map.get(keyString);
            if (count == 0)
            {
                int id = -1;
                for (WifiConfiguration existingconfig : configs)
                {
                    // Scans the whole list ignoring case, so when several configurations share an
                    // SSID, the last one's id is used.
                    id = existingconfig.SSID.equalsIgnoreCase(keyString) ? existingconfig.networkId : id;
                }

                if (!WifiConfigHelper.removeNetwork(id))
                {
                    Log.w("LanriLor", "Failed to remove network.");
                }
            }
        }
    }

    /**
     * Load wifi configuration profiles from the profile database.
     *
     * @return List of valid wifi configuration profiles that can be installed.
     */
    public static List<ProfileSettings> loadWifiProfiles()
    {
        // Turns every stored Wi-Fi group into a ProfileSettings. It returns only the ones that
        // have the credentials they need, and updates the status of the others.
        ProfileAdapter profileAdapter = ProfileDatabaseManager.getInstance();
        List<ProfileGroup> settings = profileAdapter.getGroupsByProfile("com.lanrilor.android.wifi");

        // Convert profile groups into wifi profile settings
        List<ProfileSettings> profiles = new ArrayList<ProfileSettings>();
        WorkspacePreferences preferences = WorkspacePreferences.getInstance();
        for (ProfileGroup profile : settings)
        {
            ProfileSettings aProfile = buildProfile(profile.getSettings(), profile.getUuid());
            // A group passes the outer test when it has neither a password nor a description, the
            // same test isLocked uses, or when credential storage is available. Otherwise it gets
            // status 2 and is left out.
            BaseEnterpriseManager enterpriseManager = EnterpriseManagerFactory.create();
            ProfileAdapter profileAdapter1 = ProfileDatabaseManager.getInstance();

            // Locked profile?
            if(!(aProfile.getPassword()!=null || aProfile.getDescription()!=null) || enterpriseManager.isCredentialStorageAvailable())
            {
                // profileId is used only to fetch the owning profile's name for the notification
                // text.
                String profileId = profileAdapter1.getGroupValue(profile.getUuid(), "profileId");

                // A non-null password is enough for inclusion; identity and key are not checked.
                if (aProfile.getPassword() != null)
                {
                    Logger.debug("WifiConfiguration saved profile groups " + profile.getName());
                    //Valid wifi config profile so include it.
                    profiles.add(aProfile);
                }
                else if (aProfile.getSecurityType().contentEquals("EAP")
                        && (aProfile.getIdentity() == null || aProfile.getIdentity().trim().equals("")))
                {

                    // When no user type is stored, an EAP profile without an identity is neither
                    // included nor given a new status.
                    if(preferences.getUserType()!=null)
                    {
                        // Directory users are asked for a password with the text "<profile
                        // name>-<group name>" and the group gets status 0. Any other user type
                        // includes the profile without an identity.
                        if (preferences.getUserType().equalsIgnoreCase(
                                "Directory"))
                        {
                            notifyPasswordRequired(profileAdapter1.getProfileValue(profileId,
                                    "name")
                                    + "-" + profile.getName(), profile.getKey());
                            profileAdapter1.updateGroupStatus(profile.getUuid(), 0);
                            continue;
                        }
                        else
                        {
                            //Valid wifi config profile so include it.
                            profiles.add(aProfile);
                        }
                    }
                }
                else if (!aProfile.getSecurityType().contentEquals("EAP")
                        && (aProfile.getKey() == null || aProfile.getKey().trim().equals("")))
                {
                    // A blank key is acceptable only for None or Open, compared ignoring case. Any
                    // other non-EAP type needs a password.
                    if (aProfile.getSecurityType().equalsIgnoreCase("None")
                            || aProfile.getSecurityType().equalsIgnoreCase("Open"))
                    {
                        profiles.add(aProfile);
                    }
                    else
                    {
                        Logger.debug("Wifi Profile config password not present");
                        notifyPasswordRequired(profileAdapter1.getProfileValue(profileId,
                                "name")
                                + "-" + profile.getName(), profile.getKey());
                        // Status 0 is what isPasswordRequired and reapplyProfiles look for.
                        profileAdapter1.updateGroupStatus(profile.getUuid(), 0);
                    }

                }
                else
                {
                    // Reached by EAP profiles with an identity and by non-EAP profiles with a key.
                    Logger.debug("WifiConfiguration saved profile groups " + profile.getName());
                    //Valid wifi config profile so include it.
                    profiles.add(aProfile);
                }
            }
            else {
                // Status 2 marks groups that fail the outer test.
                profileAdapter1.updateGroupStatus(profile.getUuid(), 2);
            }
        }

        return profiles;
    }

    /**
     * Reads settings by name, ignoring case. A later duplicate overrides an earlier one and
     * unknown names are ignored. When a certificate UUID is present, it also looks up the
     * certificate groups to fill in aliases.
     */
    public static ProfileSettings buildProfile(List<ProfileSetting> settings, String uuid)
    {
        // Loop through name:value pairs and build wifi config
        String name = null;
        String password = null;
        String securityType = null;
        String certificateUUID = null;
        String caCertificateUuid = null;
        // Defaults to "None" when the group has no EAP setting; every other string defaults to
        // null and every flag to false.
        String eapType = "None";
        String secondPhaseAuth = null;
        String anonymousIdentity = null;
        String cfgIdentity = null;
        String enterprisePassword = null;

        boolean enabled = false;
        boolean hidden = false;

        boolean fusionSettingsEnable = false;
        boolean fusion80211dSet = false;
        boolean fusion80211dEnable = false;
        boolean fusionCountryCodeSet = false;
        String fusionCountryCode = null;

        boolean fusionRfBandSet = false;
        boolean fusion24RfBandSet = false;
        boolean fusion24RfBandEnable = false;
        String fusion24RfBandChannel = null;
        boolean fusion5RfBandSet = false;
        boolean fusion5RfBandEnable = false;
        String fusion5RfBandChannel = null;


        for (ProfileSetting pair : settings)
        {
            if (pair.getName().equalsIgnoreCase("SSID_STR"))
            {
                // Quoted to match WifiConfiguration.SSID, for example Office becomes "\"Office\"".
                // Every SSID comparison in this class relies on this form.
                name = String.format("\"%s\"", pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("Password"))
            {

                // Any present value gives a non-null password, even an empty one, which becomes
                // "\"\"". Callers treat a non-null password as certificate-based.
                password = String.format("\"%s\"", pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("EncryptionType"))
            {
                // Formatting a null value with %s yields the text "null". If the setting is
                // absent, securityType stays null.
                securityType = String.format("%s", pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("MakeActive"))
            {
                // Boolean.parseBoolean is true only for "true" in any case; any other value, or
                // null, gives false.
                enabled = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("ishidden"))
            {
                hidden = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("PayloadCertificateUUID"))
            {
                certificateUUID = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("CAPayloadCertificateUUID"))
            {
                caCertificateUuid = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("EAP"))
            {
                eapType = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("SecondPhaseAuth"))
            {
                secondPhaseAuth = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("AnonymousIdentity"))
            {
                anonymousIdentity = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("Identity"))
            {
                cfgIdentity = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("EnterprisePassword"))
            {
                enterprisePassword = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("FusionSettings"))
            {
                fusionSettingsEnable = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("Fusion80211dSet"))
            {
                fusion80211dSet = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("Fusion80211dEnable"))
            {
                fusion80211dEnable = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("FusionCountryCodeSet"))
            {
                fusionCountryCodeSet = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("FusionCountryCode"))
            {
                fusionCountryCode = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("FusionRFBandSet"))
            {
                fusionRfBandSet = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("Fusion24RFBandSet"))
            {
                fusion24RfBandSet = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("Fusion24RFBandEnable"))
            {
                fusion24RfBandEnable = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("Fusion24RFBandChannel"))
            {
                fusion24RfBandChannel = pair.getValue();
            }
            else if (pair.getName().equalsIgnoreCase("Fusion5RFBandSet"))
            {
                fusion5RfBandSet = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("Fusion5RFBandEnable"))
            {
                fusion5RfBandEnable = Boolean.parseBoolean(pair.getValue());
            }
            else if (pair.getName().equalsIgnoreCase("Fusion5RFBandChannel"))
            {
                fusion5RfBandChannel = pair.getValue();
            }
        }

        ProfileSettings profile = null;
        // The client certificate UUID is only checked for emptiness, so a whitespace-only value
        // still takes this branch, while the CA UUID below is trimmed first.
        if (certificateUUID != null && !certificateUUID.contentEquals(""))
        {
            CertificateProfileGroup cProfile = CertificateProfileGroup.getCertificateByUuid(WorkspaceApp.getAppContext(), certificateUUID);
            CertificateDefinition certDef = new CertificateDefinitionAnchorApp(cProfile);

            String pinAlias = "";
            // The certificate's name serves as the alias for both branches below.
            String alias = certDef.getName();

            // Check for CA cert and if present use its alias
            if (caCertificateUuid != null && !caCertificateUuid.trim().equals(""))
            {
                // The CA certificate is resolved the same way and only its name is used.
                CertificateProfileGroup cap = CertificateProfileGroup.getCertificateByUuid(WorkspaceApp.getAppContext(), caCertificateUuid);
                String caAlias = new CertificateDefinitionAnchorApp(cap).getName();

                // The alias is only passed as pin alias when the certificate has a pin
                String certPinAlias = certDef.getPassword() != null && !certDef.getPassword().trim().equals("")
                        ? certDef.getName() : "";

                // The pin alias is the client certificate's name when that certificate has a
                // non-blank password, and empty otherwise.
                profile = new ProfileSettings(name, password, enabled, hidden, securityType, certificateUUID,
                        caCertificateUuid, eapType, secondPhaseAuth, anonymousIdentity, alias, certPinAlias, caAlias,
                        cfgIdentity,enterprisePassword,uuid,
                        fusionSettingsEnable, fusion80211dSet,
                        fusion80211dEnable, fusionCountryCodeSet,
                        fusionCountryCode, fusionRfBandSet,
                        fusion24RfBandSet, fusion24RfBandEnable,
                        fusion24RfBandChannel, fusion5RfBandSet,
                        fusion5RfBandEnable, fusion5RfBandChannel);
            }
            else
            {
                // Without a CA, the client certificate's name is passed both as alias and as
                // certAlias.
                String certAlias = certDef.getName();
                // The alias is only passed as pin alias when the certificate has a pin
                String certPinAlias = certDef.getPassword() != null && !certDef.getPassword().trim().equals("")
                        ? certDef.getName() : pinAlias;

                profile = new ProfileSettings(name, password, enabled, hidden, securityType, certificateUUID,
                        eapType, secondPhaseAuth, anonymousIdentity, alias, certPinAlias, certAlias, cfgIdentity,
                        enterprisePassword,uuid, fusionSettingsEnable,
                        fusion80211dSet, fusion80211dEnable, fusionCountryCodeSet,
                        fusionCountryCode, fusionRfBandSet, fusion24RfBandSet,
                        fusion24RfBandEnable, fusion24RfBandChannel,
                        fusion5RfBandSet, fusion5RfBandEnable, fusion5RfBandChannel);

            }
        }
        else
        {
            // Without a certificate, all three alias arguments are null.
            profile = new ProfileSettings(name, password, enabled, hidden, securityType, certificateUUID,
                    eapType, secondPhaseAuth, anonymousIdentity, null, null, null, cfgIdentity,
                    enterprisePassword,uuid, fusionSettingsEnable,
                    fusion80211dSet, fusion80211dEnable, fusionCountryCodeSet,
                    fusionCountryCode, fusionRfBandSet, fusion24RfBandSet,
                    fusion24RfBandEnable, fusion24RfBandChannel,
                    fusion5RfBandSet, fusion5RfBandEnable, fusion5RfBandChannel);
        }
        return profile;
    }



    /**
     * Deletes any earlier certificate-install notification with the same certificate uuid before
     * adding a new one. Each notification gets a random id, the certificate uuid as payload, and
     * is followed by an alert.
     */
    private void notifyCertificateInstall(String name, String certUuid)
    {
        NotificationStore.deleteByTypeAndPayload(NotificationType.INSTALL_WIFI_CERTIFICATE, certUuid);
        NotificationHelper.add(NotificationFactory.create(NotificationType.INSTALL_WIFI_CERTIFICATE,
                "Wifi Certificate Install",
                WorkspaceApp.getAppContext().getResources().getString(R.string.wifi_required_notification) + " " + name,
                new Date(),
                UUID.randomUUID().toString(),
                certUuid,
                0));
        NotificationHelper2.showNotifyUserAlert("Wifi Certificate Install");
    }

    @Override
    public boolean isLocked()
    {
        ProfileSettings profile = buildProfile(getSettings(), getUuid());
        // Same lock test loadWifiProfiles applies before it checks credential storage.
        return ((profile.getPassword() != null) || (profile.getDescription() != null));
    }

    @Override
    public List<String> getRequiredSettingKeys()
    {
        // Only SSID_STR is required; buildProfile supplies defaults for every other setting.
        List<String> requiredKeys = new ArrayList<>();
        requiredKeys.add("SSID_STR");
        return requiredKeys;
    }

    @Override
    public boolean canUpgradeTo(ProfileGroup profile)
    {
        // Delegates to the inherited shouldReplace.
        return shouldReplace(profile);
    }

    @Override
    public CharSequence getSummary()
    {
        // The summary is the same fixed resource text for every Wi-Fi group.
        return getProfileDescription();
    }


    public void reapplyProfiles()
    {
        // Installs the groups in status 0, the status loadWifiProfiles gives when a password is
        // missing. loadProfilesForGroup moves them to status 1 first, and the credential checks of
        // loadWifiProfiles are not repeated.
        installConfigurations(loadProfilesForGroup(0));
    }

    /**
     * Find all wi-fi profiles in the supplied state.
     * @param state   state of profile
     * @return list of profiles matching the supplied parameters
     */
    private List<ProfileSettings> loadProfilesForGroup(int state)
    {
        ProfileAdapter adapter = ProfileDatabaseManager.getInstance();

        List<ProfileSettings> profileSettingsList = new ArrayList<>();

        // find the groups in the given state
        List<ProfileGroup> profiles = adapter.getGroupsByType(state);
        for (ProfileGroup valueProfile : profiles)
        {
            // Groups of other types in the same state are left untouched.
            if (valueProfile.getType().equals("com.lanrilor.android.wifi"))
            {
                // The status changes before anything is installed, so a group stays at 1 even if
                // its install later fails.
                adapter.updateGroupStatus(valueProfile.getUuid(), 1);
                profileSettingsList.add(buildProfile(valueProfile.getSettings(), valueProfile.getUuid()));
            }
        }
        return profileSettingsList;
    }

    /**
     * Runs the whole install pass. The update step must come before the add step so that entries
     * it removes from the map are not added a second time.
     */
    private void installConfigurations(List<ProfileSettings> profiles) {
        // Look through existing network configurations
        Vector<WifiConfiguration> existingConfigurations = WifiConfigHelper.getConfiguredNetworks();


        // Placeholder filled in by buildProfileMap. If no enabled profile qualifies, its name
        // stays "", no SSID matches, id stays -1 and activateNetwork does nothing.
        ProfileSettings newProfile = new ProfileSettings("", "", false, false, "", null);

        // Runs before the WifiManager check, so its notifications are posted even when the method
        // returns early at the null check.
        HashMap<String, ProfileSettings> profileMap = buildProfileMap(newProfile, profiles);

        WifiManager wifiManager = (WifiManager) WorkspaceApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            // The result is not checked; activateNetwork tries again and logs the outcome.
            wifiManager.setWifiEnabled(true);
        }

        // The id returned here is passed into addNewConfigs, which can replace it.
        int id = updateExistingConfigs(newProfile, wifiManager, profileMap, existingConfigurations);

        // Add new configurations
        id = addNewConfigs(newProfile, id, profileMap, wifiManager);

        // Make the save permanent
        wifiManager.saveConfiguration();

        // Connects only after the configuration has been saved.
        activateNetwork(id, wifiManager, newProfile);
    }

    /**
     * True while a stored Wi-Fi group waits for a password; loadWifiProfiles leaves such groups in
     * status 0.
     */
    public boolean isPasswordRequired()
    {
        // Scans status-0 groups of every type and keeps only those of this group's type.
        for (ProfileGroup group : ProfileDatabaseManager.getInstance().getGroupsByType(0))
        {
            if (group.getType().equals(getType()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any earlier password notification for the same key. A null key becomes "null" in
     * both the delete and the new payload, so the two always match.
     */
    private static void notifyPasswordRequired(String name, String key)
    {
        NotificationStore.deleteByTypeAndPayload(NotificationType.WIFI_PWD_NOTIFICATION, appendDelimiter(key + ""));
        NotificationHelper2.cancelNotification890();

        key = appendDelimiter(key);
        NotificationHelper.add(NotificationFactory.create(NotificationType.WIFI_PWD_NOTIFICATION,
                WorkspaceApp.getAppContext().getResources().getString(R.string.wifi_pwd_required_title),

                WorkspaceApp.getAppContext().getResources().getString(R.string.wifi_pwd_required_desc) + " " + name,
                new Date(),
                UUID.randomUUID().toString(),
                key,
                0));

        NotificationHelper2.showMessageNotification(WorkspaceApp.getAppContext().getResources().getString(R.string.wifi_pwd_required_title));
    }

    /**
     * Appends a fixed marker to form notification payloads; for example, key 42 gives
     * "42##TOKEN#DELIM##". matches and notifyPasswordRequired both build payloads with it.
     */
    private static String appendDelimiter(String key)
    {
        key = key + "##TOKEN#DELIM##";
        return key;
    }

    public String getProfileDescription()
    {
        // Read from the application context's resources; getSummary returns this text.
        return WorkspaceApp.getAppContext().getResources().getString(R.string.wifi_profile_description);
    }
    @Override
    public String getDisplayName()
    {
        // Display name from resources, the same for every instance.
        return WorkspaceApp.getAppContext().getResources().getString(R.string.wifi_profile_name);
    }
}
