/*
 * Applies VPN-on-demand payloads to app wrapper settings. isInstallable walks the groups of this
 * type that are not installed, reads each group's package and VPNEnabled setting, and stores them
 * under the group's profile id. matches clears a removed group's settings, and isAllowed turns the
 * on-demand column off for a config that has no VPN payload.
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

import java.util.Vector;

public class VpnProfileGroup extends ProfileGroup
{
	
	public VpnProfileGroup()

	{
		super("VPN", "com.lanrilor.android.appwrap.vpn");
	}
	
	public VpnProfileGroup(String actionId, int status, String uuid)
	{
		super("VPN", "com.lanrilor.android.appwrap.vpn", actionId, status, uuid);
	}
		
	@Override
	public CharSequence getSummary()
	{
		return getDescription();
	}
		
    @Override
	public boolean isInstallable()
	{
    	// Returns false only when a pending group has no packageid setting.
    	return applyVpnSettings();
	}
    
	private static boolean applyVpnSettings()
	{
		Vector<ProfileGroup> groups = ProfileDatabaseManager.getInstance().getGroupsByProfile("com.lanrilor.android.appwrap.vpn");
		new Vector<>();
		for(ProfileGroup group : groups)
		{
			// skip groups that are already installed
			if(group.getStatus() == 1)
			{
				// Status 1 marks an installed group, which is skipped so its stored settings are
				// not rewritten.
				continue;
			}
			String packageId = null;
			boolean vpnEnabled = false;
			for(ProfileSetting setting : group.getSettings())
			{
				if(setting.getName().equalsIgnoreCase("packageid"))
				{
					packageId = setting.getValue();
				}
				if(setting.getName().equalsIgnoreCase("VPNEnabled"))
				{
					// Boolean.parseBoolean gives true only for "true", ignoring case; any other
					// value gives false, and a later duplicate setting overwrites an earlier one.
					vpnEnabled = Boolean.parseBoolean(setting.getValue());

				}
			}
			if(packageId == null)
			{
				// A pending group without packageid stops the loop: groups before it keep their
				// applied settings and groups after it are not applied.
				return false;
			}
            // The profile id is looked up from the group UUID, so the stored flag is tied to the
            // profile that owns the group.
            AppWrapperSettings.setVpnOnDemand(packageId, vpnEnabled,
                    ProfileDatabaseManager.getInstance().getProfileIdOf(group.getUuid()));
		}
		return true;
	}
	
	@Override
	public boolean matches(ProfileGroup arg0)
	{
		// Clears all app wrapper settings stored under the group's profile id and always returns
		// true.
		String profileId = ProfileDatabaseManager.getInstance().getProfileIdOf(arg0.getUuid());
		Logger.i("AppwrapperRestriction : groupRemoved id : " + profileId);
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
		return WorkspaceApp.getInstance().getResources().getString(R.string.vpn_profile_description);
    }
    
	@Override
	public boolean isHidden()
	{
		return true;
	}
	
	
    @Override
    public boolean isAllowed(ProfileConfig config)
    {
    	// A config with any VpnProfileGroup is allowed unchanged. Without one, enableVpn_OnDemand
    	// is set to "0" on the row whose profile_id equals config.getIdentifier(), and the result
    	// is still true.
    	for(ProfileGroup group : config.getPayloads())
    	{
    		if(group instanceof VpnProfileGroup)
    		{
    			return true;
    		}
    	}
    	AppWrapperSettings.updateField(AppWrapperContentProvider.appWrapperUri, "profile_id", config.getIdentifier(), "enableVpn_OnDemand", "0");
    	return true;
    	
    }
    
    @Override
    public String getDisplayName()
    {
    	return WorkspaceApp.getInstance().getResources().getString(R.string.vpn_profile_name);
    }
}
