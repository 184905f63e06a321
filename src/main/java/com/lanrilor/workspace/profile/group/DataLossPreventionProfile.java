/*
 * Turns stored "DataLossPreventionV2" groups into app wrapper restriction policies. isInstallable
 * reads each group not at status 1, maps its enable-style settings onto restriction flags, and
 * saves them in one saveRestrictionPolicy call together with the target package and the group's
 * profile id. matches clears what is stored under a group's profile id. isNoConfigAvailable resets
 * four restriction columns to "0" for a config that no longer carries a group of this type.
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
 * Pull app wrapper data loss prevention settings out of a managed deployment, and apply them into the app wrapper subsystem.
 *
 */
public class DataLossPreventionProfile extends ProfileGroup
{

	public DataLossPreventionProfile()
	{
		super("Restrictions", "DataLossPreventionV2");
	}

	public DataLossPreventionProfile(final String group_uuid, final int type,
		final String message_type)
	{
		super("Restrictions",
			"DataLossPreventionV2", group_uuid, type,
			message_type);
	}

	@Override
	public boolean isInstallable()
	{
		return applyDataLossPrevention("DataLossPreventionV2");
	}

	@Override
	public boolean isHidden()
	{
		return true;
	}

	protected static boolean applyDataLossPrevention(final String messageType) {
		List<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile(messageType);
		String restrictionProfileId;
		for (ProfileGroup group : groups ) {
			if ( group.getStatus() == 1)
				continue;
			List<ProfileSetting> settings = group.getSettings();
			// Defaults when a setting is absent: protection off, nothing restricted, printing not
			// allowed, attachments open anywhere, no allowed apps, and location, email composition
			// and screenshots enabled.
			boolean enableDataLossPrevention = false;
			boolean isCameraRestricted = false;
			boolean isBluetoothRestricted = false;
			boolean isClipboardRestricted = false;
			boolean isPrintingAllowed = false;
			boolean restrictAttachments = false;
			String allowedApplications = "";
			boolean enableLocationServices = true;
			boolean enableNativeEmailComposition = true;
			boolean enableNativeGalleryCameraScreenshot = true;
			String packageId = null;
			for (ProfileSetting profile : settings) {
				if(profile.getName().equalsIgnoreCase("packageid")){
					packageId = profile.getValue();
				}
				if (profile.getName().equalsIgnoreCase("EnableDataLossPrevention")) {
					enableDataLossPrevention = Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("EnableCopyPaste")) {
					// Inverted, because the setting names what is enabled while the flag names
					// what is restricted. "true" gives false, and any other value, including null,
					// gives true. For example, EnableCopyPaste "false" makes isClipboardRestricted
					// true.
					isClipboardRestricted = !Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("EnableBluetooth")) {
					isBluetoothRestricted = !Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("EnableCamera")) {
					isCameraRestricted = !Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("EnablePrinting")) {
					// Not inverted, unlike the three checks above: the flag takes the enabled
					// value directly.
					isPrintingAllowed = Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("LimitDocumentstoOpenOnlyinApprovedApps")) {
					restrictAttachments = Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("AllowedApplications")) {
					allowedApplications = profile.getValue();
				}
				if (profile.getName().equalsIgnoreCase("EnableLocationServices")) {
					// Boolean.parseBoolean returns true only for "true" in any case, so a present
					// setting with any other value turns off this default-true flag.
					enableLocationServices = Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("EnableComposingEmail")) {
					enableNativeEmailComposition = Boolean.parseBoolean(profile.getValue());
				}
				if (profile.getName().equalsIgnoreCase("EnableScreenshot")) {
					enableNativeGalleryCameraScreenshot = Boolean.parseBoolean(profile.getValue());
				}
			}
			if(packageId == null || packageId.trim().length() == 0){
				packageId = "com.lanrilor.workspace";
			}
			restrictionProfileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
			// Argument order matters here. The profile id sits sixth, between the printing flag
			// and the attachment flag, not second as in the other app wrapper groups.
			AppWrapperSettings.saveRestrictionPolicy(packageId,
				enableDataLossPrevention,
				isCameraRestricted,
				isBluetoothRestricted,
				isClipboardRestricted,
				isPrintingAllowed,
				restrictionProfileId,
				restrictAttachments,
				allowedApplications,
				enableLocationServices,
				enableNativeEmailComposition,
				enableNativeGalleryCameraScreenshot);
		}
		return true;
	}

	@Override
	public boolean matches(ProfileGroup group) {
		String profileId = ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
		Logger.info("AppwrapperRestriction : groupRemoved id : " + profileId);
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
		return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_restrictions_profile_description);
	}

	@Override
	public boolean isNoConfigAvailable(ProfileConfig config) {
		// Returns true in both cases. The resets touch only the camera, bluetooth, clipboard and
		// attachment columns; printing, location, email and screenshot values stay as stored.
		for (ProfileGroup group : config.getPayloads()) {
			if (group instanceof DataLossPreventionProfile) {
				return true;
			}
		}
		// The config carries no restrictions any more: reset the restriction fields
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id",
			config.getIdentifier(), "camerarestriction", "0");
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id",
			config.getIdentifier(), "bluetoothrestriction", "0");
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id",
			config.getIdentifier(), "clipboard_restriction", "0");
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id",
			config.getIdentifier(), "attachmentRestriction", "0");
		return true;
	}
	@Override
	public String getDisplayName() {
		return WorkspaceApp.getAppContext().getResources().getString(R.string.app_wrapper_data_loss_prevention_profile_name);
	}
}
