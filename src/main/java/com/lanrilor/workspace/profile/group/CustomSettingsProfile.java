/*
 * Applies stored "CustomSettingsV2" groups to the app wrapper settings. isInstallable takes each
 * group not at status 1, reads its target package and a single CustomSettings string, and passes
 * them with the group's profile id to AppWrapperSettings.validateEntry. matches clears everything
 * stored under a group's profile id and always returns true. The group is hidden from display.
 */
package com.lanrilor.workspace.profile.group;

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
 * Pull custom app wrapper settings out of a managed deployment, and apply them into the app wrapper subsystem.
 *
 */
public class CustomSettingsProfile extends ProfileGroup
{

	public CustomSettingsProfile()
	{
		super("Custom Settings", "CustomSettingsV2");
	}

	public CustomSettingsProfile(final String group_uuid, final int type,
		final String message_type)
	{
		super("Custom Settings",
			"CustomSettingsV2", group_uuid, type,
			message_type);
	}

	@Override
	public boolean isInstallable()
	{
		return applyCustomSettings("CustomSettingsV2");
	}

	@Override
	public boolean isHidden()
	{
		return  true;
	}

	protected static boolean applyCustomSettings(final String messageType) {
		List<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile(messageType);
		String complianceProfileId;
		for (ProfileGroup group : groups ) {
			// Groups already at status 1 are skipped.
			if ( group.getStatus() == 1)
				continue;
			String customSettings = "";
			String packageId = null;
			List<ProfileSetting> settings = group.getSettings();
			for (ProfileSetting profile : settings) {
				if(profile.getName().equalsIgnoreCase("packageid")){
					packageId = profile.getValue();
				}
				// Keeps the previous value unless this setting is CustomSettings. The last such
				// setting therefore wins, and the value stays empty when there is none.
				customSettings = profile.getName().equalsIgnoreCase("CustomSettings") ? profile.getValue() : customSettings;
			}
			// A blank or missing packageid falls back to the workspace package.
			if(packageId == null || packageId.trim().length() == 0){
				packageId = "com.lanrilor.workspace";
			}
			complianceProfileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
			AppWrapperSettings.validateEntry(packageId,
				complianceProfileId,
				customSettings);
 		}
		return true;
	}

	@Override
	public boolean matches(ProfileGroup group) {
		String profileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
		Logger.info("AppwrapperCustomSettings : groupRemoved id : " + profileId);
		AppWrapperSettings.clearProfileSettings(profileId);
		return true;
	}

	@Override
	public boolean canUpgradeTo(final ProfileGroup proposedGroup)
	{
		// An upgrade is allowed exactly when shouldReplace agrees.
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
		return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_custom_profile_description);
	}

	@Override
	public String getDisplayName() {
		return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_custom_profile_name);
	}
}
