/*
 * Builds a troubleshooting screen from the XML resource named by the "resource" argument. It shows
 * three stored values from the preferences singleton as summaries: the device services host, the
 * customer group code and the encrypted user name. The XML must define all three keys looked up,
 * because each result is used directly without a null check.
 */
package com.lanrilor.workspace.settings.troubleshoot;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lanrilor.workspace.WorkspacePreferences;

@TargetApi(11)
public class UserDetailsPreferenceFragment extends PreferenceFragment
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int resourceID = getActivity().getResources().getIdentifier(
                getArguments().getString("resource"), "xml",
                getActivity().getPackageName());
        addPreferencesFromResource(resourceID);

        Preference preference = findPreference("troubleshoot_userdetails_server");
        preference.setSummary(WorkspacePreferences.getInstance().getDeviceServicesHost());
        preference = findPreference("troubleshoot_userdetails_groupid");
        preference.setSummary(WorkspacePreferences.getInstance().getBeaconCustomerGroupCode());
        preference = findPreference("troubleshoot_userdetails_username");
        preference.setSummary(WorkspacePreferences.getInstance().getEncryptedUserName());
    }
}
