/*
 * Applies stored "CompromisedPoliciesV2" groups to the app wrapper settings and removes them
 * again. isInstallable reads each group not yet at status 1, collects the protection flag, action
 * code, policy id and target package, and saves them as a root policy keyed by package and by the
 * group's profile id. A "CompromisedProtection" setting also writes a global preference and asks
 * WorkspaceNotifier to react straight away. matches clears everything stored under the group's
 * profile id, and isNoConfigAvailable resets the root restriction when a config no longer holds
 * such a group.
 */
package com.lanrilor.workspace.profile.group;

import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.database.ProfileDatabaseManager;

import java.util.List;
import java.util.Set;

/**
 * Pull app wrapper compromised policy settings out of a managed
 * deployment, and apply them into the app wrapper subsystem.
 *
 */
public class CompromisedPolicyProfile extends ProfileGroup
{
	public CompromisedPolicyProfile()
	{
		super("Compromised Policy",
			"CompromisedPoliciesV2");
	}

	public CompromisedPolicyProfile(final String group_uuid, final int type,
		final String message_type)
	{
		super("Compromised Policy",
			"CompromisedPoliciesV2", group_uuid, type,
			message_type);
	}

	@Override
	public boolean isInstallable()
	{
		return applyCompromisedPolicies("CompromisedPoliciesV2");
	}

	@Override
	public boolean isHidden()
	{
		return true;
	}

	protected static boolean applyCompromisedPolicies(final String messageType) {
		List<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile(messageType);
		String complianceProfileId;
		for (ProfileGroup group : groups ) {
			// Groups at status 1 are skipped. This method never sets that status itself.
			if ( group.getStatus() == 1)
				continue;
			List<ProfileSetting> settings = group.getSettings();
			String policyType = "";
			boolean enableCompromisedProtection = false;
			int actionOnCompromised = 0;
			String packageId = null;
			// The checks are separate ifs rather than else-if, so one "CompromisedProtection"
			// setting both sets the protection flag and runs the preference branch further down.
			// When a name repeats, the last setting wins.
			for (ProfileSetting profile : settings) {
				if(profile.getName().equalsIgnoreCase("packageid")){
					packageId = profile.getValue();
				}
				if (profile.getName().equalsIgnoreCase("EnableCompromisedProtection")|| profile.getName().equalsIgnoreCase("CompromisedProtection")) {
					enableCompromisedProtection = Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("ActionOnDeviceCompromise")) {
					// A non-numeric value throws NumberFormatException, which leaves the method
					// and skips the remaining groups.
					actionOnCompromised = Integer.parseInt(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("CompromisedPolicyID")) {
					policyType = profile.getValue();
				}
				if (profile.getName().equalsIgnoreCase("CompromisedProtection")) {
					boolean enableJailbreakDetection = Boolean.parseBoolean(profile.getValue());
					WorkspacePreferences.getInstance().setCompromisedProtection(enableJailbreakDetection);
					WorkspaceNotifier.breakMdmIfRequired();
				}
			}
			// A blank or missing packageid falls back to the workspace package itself.
			if(packageId == null || packageId.trim().length() == 0){
				packageId = "com.lanrilor.workspace";
			}
			complianceProfileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
			AppWrapperSettings.saveRootPolicy(packageId,
				complianceProfileId,
				enableCompromisedProtection,
				actionOnCompromised,
				policyType);
		}
		return true;
	}

	@Override
	public boolean matches(ProfileGroup group) {
		String profileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
		Logger.info("AppwrapperCompromisedPolicy : groupRemoved id : " + profileId);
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
		return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_compliance_profile_description);
	}

	@Override
	public boolean isNoConfigAvailable(ProfileConfig config) {
		// Returns true in both cases. Only when no payload is a CompromisedPolicyProfile does it
		// first set rootrestriction to "0" on the rows whose profile_id equals the config
		// identifier.
		for (ProfileGroup group : config.getPayloads()) {
			if (group instanceof CompromisedPolicyProfile) {
				return true;
			}
		}
		// The config carries no compromised policy any more: reset the root restriction
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id",
			config.getIdentifier(), "rootrestriction", "0");
		return true;
	}

	@Override
	public String getDisplayName() {
		return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_compliance_profile_name);
	}
}
