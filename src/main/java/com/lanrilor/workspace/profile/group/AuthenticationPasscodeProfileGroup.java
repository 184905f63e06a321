/*
 * Applies passcode policy payloads of type "PasscodePoliciesV2" to app wrapper settings.
 * isInstallable reads the settings of each group not yet marked installed (status 1) and saves a
 * passcode policy for that group's package. A group with no package, or with the workspace
 * package, also sets the global SSO flag and the SSO passcode mode, and hides or unhides the
 * content locker app. After all groups, the security mode is set and key retrieval after unlock is
 * triggered. matches clears a group's SSO flag and stored settings, and isAllowed resets the
 * passcode columns of a config that has no such payload.
 */
package com.lanrilor.workspace.profile.group;

import com.lanrilor.bizlib.profile.ProfileConfig;
import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspaceNotifier;
import com.lanrilor.workspace.WorkspaceConstants;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;
import com.lanrilor.workspace.database.AppCatalog;
import com.lanrilor.workspace.database.ProfileDatabaseManager;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.state.key.KeyUtils;
import com.lanrilor.workspace.ui.activity.helpers.SecurePinUtils;

import java.util.Vector;

public class AuthenticationPasscodeProfileGroup extends ProfileGroup
{
	public AuthenticationPasscodeProfileGroup()
	{
		super("Authentication", "PasscodePoliciesV2");
	}
	
	public AuthenticationPasscodeProfileGroup(String actionId, int status, String uuid)
	{
		super("Authentication", "PasscodePoliciesV2", actionId, status, uuid);
	}
		
	@Override
	public CharSequence getSummary()
	{
		return getDescription();
	}
		
    @Override
	public boolean isInstallable()
	{
    	// Delegates to the shared static routine with this group's type, so the result is always
    	// true.
    	return applyPasscodePolicies("PasscodePoliciesV2");
	}
    
	/**
	 * Numeric settings go through Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException, leaving earlier groups applied and later ones untouched.
	 */
	protected static boolean applyPasscodePolicies(String type)
	{
		Vector<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile(type);
		
		for(ProfileGroup group : groups)
		{
			// skip groups that are already installed
			if(group.getStatus() != 1)
			{
				// These defaults hold when a setting is absent; the minimum length starts at 1,
				// not 0.
				boolean allowSimple = false;
				int minPasswordLength = 1; //Default.
				int minComplexChars = 0;
				int passwordHistory = 0;
				int maxPasswordAge = 0;
				int passwordTimeout = 0;
				int maxFailedAttempts = 0;
				String policyId = null;
				boolean passcodeSsoEnabled = false;
				String allowedSites = "";
				boolean vpnEnabled = false;
				int authenticationType = 0;
				String packageId = null;
				int passcodeMode = 0;

				// Names match case-insensitively and a repeated name overwrites the earlier value;
				// MinimumNumberComplexCharacters and MinimumComplexCharacters both set
				// minComplexChars, so whichever comes last wins.
				for(ProfileSetting setting : group.getSettings())
				{
					if(setting.getName().equalsIgnoreCase("packageid")){
						packageId = setting.getValue();
					}

					if ( setting.getName().equalsIgnoreCase("PasscodeMode")) {
						passcodeMode = Integer.parseInt( setting.getValue() );
					}
					
					if ( setting.getName().equalsIgnoreCase("AllowSimple")) {
						allowSimple = Boolean.parseBoolean( setting.getValue() );
					}
					
					if(setting.getName().equalsIgnoreCase("MinimumPasscodeLength")) {
						minPasswordLength = Integer.parseInt(setting.getValue());
					}
					
					if(setting.getName().equalsIgnoreCase("MinimumNumberComplexCharacters")) {
						minComplexChars = Integer.parseInt(setting.getValue());
					}
					
					if(setting.getName().equalsIgnoreCase("MinimumComplexCharacters")) {
						minComplexChars = Integer.parseInt(setting.getValue());
					}
					
					if(setting.getName().equalsIgnoreCase("MaximumPasscodeAge")) {
						maxPasswordAge = Integer.parseInt(setting.getValue());
					}
					
					if(setting.getName().equalsIgnoreCase("PasscodeHistory")) {
						passwordHistory = Integer.parseInt(setting.getValue());
					}
					
					if(setting.getName().equalsIgnoreCase("PasscodeTimeout")) {
						int passwordTimeoutInSeconds = Integer.parseInt(setting.getValue());
						// The payload gives seconds but the policy stores whole minutes: 300
						// becomes 5, while 59, 0 or a negative value gives 0 or less and is
						// replaced by 5256000 minutes.
						passwordTimeout = passwordTimeoutInSeconds / 60;
						if (passwordTimeout <= 0) {
							passwordTimeout = 5256000;  // Ten years.
						}
					}
					
					if(setting.getName().equalsIgnoreCase("MaximumFailedAttempts")) {
						maxFailedAttempts = Integer.parseInt(setting.getValue());
					}
					
					if(setting.getName().equalsIgnoreCase("policyId")){
						policyId = setting.getValue();
					}
					
					if(setting.getName().equalsIgnoreCase("EnableSingleSignOn")) {
                        // true / false
                        if (setting.getValue().equalsIgnoreCase("true")) {
                            passcodeSsoEnabled = true;
                        } else {
                            passcodeSsoEnabled = false;
                        }
					}

					if(setting.getName().equalsIgnoreCase("EnableIntegratedAuthentication")) {
						// true / false
						if (setting.getValue().equalsIgnoreCase("true")) {
							vpnEnabled = true;
						} else {
							vpnEnabled = false;
						}
					}

					if(setting.getName().equalsIgnoreCase("AllowedSites")) {
						allowedSites = setting.getValue();
					}

					if(setting.getName().equalsIgnoreCase("AuthenticationType")){
						authenticationType = Integer.parseInt(setting.getValue());
						// Codes 1 and 2 are swapped before saving and every other code passes
						// through, so 1 becomes 2, 2 becomes 1 and 3 stays 3.
						if(authenticationType ==1){
							authenticationType =2;
						} else if(authenticationType==2) {
							authenticationType=1;
						}
					}
				}
				
				// global profile?
				if (packageId == null || packageId.trim().length() == 0 || "com.lanrilor.workspace".equals(packageId))
				{
					// set global sso flag
					WorkspacePreferences.getInstance().setGlobalSsoEnabled(passcodeSsoEnabled);

					// set sso passcode mode for the global profile
					applySsoPasscodeMode(passcodeMode);

					// With SSO on, the app is hidden only if app hiding is enabled. With SSO off,
					// it is unhidden only if it is not cataloged. SSO on with hiding off leaves it
					// as it is.
					if (passcodeSsoEnabled && WorkspacePreferences.getInstance().isAppHidingEnabled()) {
						WorkspaceNotifier.hideApp(WorkspaceNotifier.getContentLockerPackage());
					}
					else if (!passcodeSsoEnabled && !AppCatalog.isAppCataloged(WorkspaceNotifier.getContentLockerPackage())) {
						// unhide the app only if it is not cataloged
						WorkspaceNotifier.unhideApp(WorkspaceNotifier.getContentLockerPackage());
					}
				}

				// The profile id found from the group UUID keys the SSO flag, the SDK profile id
				// and the saved policy.
				String profileID =  ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid());
				// A non-blank "com.lanrilor.workspace" package takes this branch and the global
				// branch above. A blank or missing package falls to the else branch and is
				// rewritten to the workspace package.
				if (packageId != null && packageId.trim().length() != 0)
				{
					// store sso flag for this profile
					SecurePinUtils.storeSsoFlag(profileID, packageId, passcodeSsoEnabled);
				}
				else
				{
					// A blank or missing package is saved under the workspace package, so
					// savePasscodePolicy always receives a non-blank id.
					packageId = "com.lanrilor.workspace";
                    WorkspacePreferences preferences = WorkspacePreferences.getInstance();
                    // The SDK profile id is written only while the stored one is empty, so the
                    // first blank-package group keeps it and later ones do not replace it.
                    if (preferences.getSdkProfileId() == "" || preferences.getSdkProfileId().length() == 0) {
                        preferences.setSdkProfileId(profileID);
                    }
				}

				// passwordTimeout is already in minutes here, and authenticationType already has 1
				// and 2 swapped.
				AppWrapperSettings.savePasscodePolicy(	packageId, passcodeMode, allowSimple, minPasswordLength, 
									minComplexChars, profileID, maxPasswordAge, passwordHistory, 
									passwordTimeout, maxFailedAttempts, policyId, passcodeSsoEnabled, vpnEnabled, allowedSites, authenticationType);

				if (vpnEnabled) {
					// Sent only for groups whose integrated authentication setting is "true",
					// after the policy is saved.
					AppWrapperSettings.sendProxyBroadcast(packageId, 3);
				}
			}
		}
		// Runs even when no group was pending, so the security mode is recomputed from SSO or
		// username/password auth on every install.
		boolean enabled = SsoUtility.getInstance().isPasscodeSsoEnabled() || SecurePinUtils.isUsernamePasswordAuth();
		KeyUtils.setSecurityMode(enabled);

		SecurePinUtils.retrieveKeyAfterUnlock();

		// Always true; a failure shows only as an exception thrown out of the loop.
		return true;
	}
	
	@Override
	public boolean matches(ProfileGroup arg0)
	{
		// Removal path: the group's profile id keys both the SSO flag deletion and the clearing of
		// its app wrapper settings, and the method always returns true.
		String profileId = ProfileDatabaseManager.getInstance().getProfileIdOf(arg0.getUuid());
		Logger.i("AppWrapperAndSDKPasscodePolicyProfileGroup : groupRemoved id : " + profileId);

		//delete sso flag
		SecurePinUtils.removeSsoFlag(profileId);

		AppWrapperSettings.clearProfileSettings(profileId);
		
		return true;
	}
	
	// compare with existing group
    @Override
	public boolean canUpgradeTo(ProfileGroup newGroup)
	{
		return shouldReplace(newGroup);
	}
	
    public String getDescription()
    {
		return WorkspaceApp.getInstance().getResources().getString(R.string.app_wrapper_authentication_profile_description);
    }
    
	@Override
	public boolean isHidden()
	{
		return true;
	}
		
	
    @Override
    public boolean isAllowed(ProfileConfig config)
    {
    	// Returns true at the first AuthenticationPasscodeProfileGroup in the config. Otherwise it
    	// removes the SSO flag under config.getKey() and sets four columns to "0" on the row whose
    	// profile_id equals config.getIdentifier(), then still returns true.
    	for(ProfileGroup group : config.getPayloads())
    	{
    		if(group instanceof AuthenticationPasscodeProfileGroup)
    		{
    			return true;
    		}
    	}
    	
		//Remove SDK only sso flag
		SecurePinUtils.removeSsoFlag(config.getKey());
    	
    	//Update Content provider to reflect Passcode Required is not required.
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id", config.getIdentifier(), "column_authentication_passcode_required", "0");
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id", config.getIdentifier(), "authentication", "0");
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id", config.getIdentifier(), "enableSingleSignOn", "0");
		AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id", config.getIdentifier(), "enableIntegratedAuthentication", "0");

    	return true;
    }
    
    @Override
    public String getDisplayName()
    {
    	return WorkspaceApp.getInstance().getResources().getString(R.string.app_wrapper_authentication_profile_name);
    }

	private static void applySsoPasscodeMode(int passcodeMode)
	{
		// Marks the passcode mode as changed only for NUMERIC or ALPHANUMERIC, and only when
		// passcode auth is not yet enabled and the device is enrolled; every other case leaves the
		// flag untouched.
		WorkspaceConstants.SSOPasscodeMode ssoPasscodeMode = WorkspaceConstants.SSOPasscodeMode.fromValue(passcodeMode);

		if ((ssoPasscodeMode == WorkspaceConstants.SSOPasscodeMode.NUMERIC || ssoPasscodeMode == WorkspaceConstants.SSOPasscodeMode.ALPHANUMERIC)
				&& !SsoUtility.getInstance().isPasscodeAuthEnabled()
				&& WorkspacePreferences.getInstance().isDeviceEnrolled()) {
			SSOPreferences.getInstance().setPasscodeModeChanged(true);
		}
	}
}
