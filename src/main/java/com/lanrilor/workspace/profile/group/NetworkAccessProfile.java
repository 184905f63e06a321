/*
 * Turns stored "NetworkAccessV2" groups into app wrapper network policies. isInstallable reads
 * each group not at status 1 and converts the cellular and Wi-Fi connection settings from their
 * incoming numbering to the stored one. It then saves them with the allowed SSID list, the target
 * package and the group's profile id. matches clears what is stored under a group's profile id,
 * and isNoConfigAvailable resets the Wi-Fi and cellular columns when the config holds no group of
 * this type.
 */
package com.lanrilor.workspace.profile.group;

import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.database.ProfileDatabaseManager;

import java.util.List;
import java.util.Set;

/**
 * Pull app wrapper network settings out of a managed deployment, and apply them into the app wrapper subsystem.
 *
 */
public class NetworkAccessProfile extends ProfileGroup
{

	public NetworkAccessProfile()
	{
		super("Network Access", "NetworkAccessV2");
	}

	public NetworkAccessProfile(final String group_uuid, final int type,
								final String message_type)
	{
		super("Network Access",
				"NetworkAccessV2", group_uuid, type,
				message_type);
	}

	@Override
	public boolean isInstallable()
	{
		return applyNetworkAccess("NetworkAccessV2");
	}


	@Override
	public boolean isHidden()
	{
		return true;
	}

	protected static boolean applyNetworkAccess(final String messageType) {
		List<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile(messageType);
		String complianceProfileId;
		for (ProfileGroup group : groups ) {
			// Groups already at status 1 are skipped.
			if ( group.getStatus() == 1)
				continue;
			List<ProfileSetting> settings = group.getSettings();
			boolean enableNetworkAccess = false;
			// Both connection values stay 0 when their setting is absent.
			int allowCellularConnectivity = 0;
			int allowWifiConnectivity = 0;
			String allowedSSIDs = "";
			String packageId = null;
			for (ProfileSetting profile : settings) {
				if(profile.getName().equalsIgnoreCase("packageid")){
					packageId = profile.getValue();
				}
				if (profile.getName().equalsIgnoreCase("EnableNetworkAccess")) {
					enableNetworkAccess = Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("AllowCellularConnection")) {
					// The value is shifted down by one, and any result below zero becomes 2:
					// incoming 1 gives 0, 3 gives 2, and 0 or any negative gives 2. A non-numeric
					// value throws NumberFormatException and ends the whole method.
					allowCellularConnectivity = Integer.parseInt(profile.getValue()) - 1;
					if (allowCellularConnectivity < 0) {
						allowCellularConnectivity = 2;
					}
				}
				if (profile.getName().equalsIgnoreCase("AllowWifiConnection")) {
					// Also shifted down by one, but floored at 0 instead: incoming 0 and 1 both
					// give 0, and 2 gives 1.
					allowWifiConnectivity = Integer.parseInt(profile.getValue()) - 1;
					if (allowWifiConnectivity < 0) {
						allowWifiConnectivity = 0;
					}
				}
				if (profile.getName().equalsIgnoreCase("AllowedSSIDs")) {
					// Taken as one string, with no splitting or checking.
					allowedSSIDs = profile.getValue();
				}
			}
			// A blank or missing packageid falls back to the workspace package.
			if(packageId == null || packageId.trim().length() == 0){
				packageId = "com.lanrilor.workspace";
			}
			complianceProfileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
			AppWrapperSettings.saveWifiPolicy(packageId,
				complianceProfileId,
				enableNetworkAccess,
				allowCellularConnectivity,
				allowWifiConnectivity,
				allowedSSIDs);
		}
		return true;
	}

	@Override
	public boolean matches(ProfileGroup group) {
		String profileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
		Logger.info("AppwrapperNetworkAccess : groupRemoved id : " + profileId);
		AppWrapperSettings.clearProfileSettings(profileId);
		return true;
	}

	@Override
	public boolean canUpgradeTo(final ProfileGroup proposedGroup)
	{
		if (!shouldReplace(proposedGroup))
			return false;

		return true;
	}

	@Override
	public CharSequence getSummary()
	{
		return getDescription();
	}

	public String getDescription()
	{
		return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_network_profile_description);
	}

	@Override
	public boolean isNoConfigAvailable(ProfileConfig config) {
		// Returns true in both cases. The two resets run only when no payload is a
		// NetworkAccessProfile, and they target the rows whose profile_id equals the config
		// identifier.
		for (ProfileGroup group : config.getPayloads()) {
			if (group instanceof NetworkAccessProfile) {
				return true;
			}
		}
		// The config carries no network access policy any more: reset the connection fields
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id",
			config.getIdentifier(), "wifirestriction", "0");
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id",
			config.getIdentifier(), "allowCellularConnection", "0");
		return true;
	}
	@Override
	public String getDisplayName() {
		return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_network_profile_name);
	}
}
