/*
 * Builds a settings screen from the XML resource named by the "resource" argument, shows whether
 * compromised protection is enabled, and links to DeviceStatusActivity. The log entry is disabled
 * while no log file exists, so the viewer can be opened only once that file is present.
 */
package com.lanrilor.workspace.settings.troubleshoot;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;

public class DeviceStatusLogsFragment extends PreferenceFragment {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The resource name is looked up at run time as an xml resource in this package, so the
        // caller must pass a name that exists there.
        int resourceID = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml",
                getActivity().getPackageName());
        addPreferencesFromResource(resourceID);

        Preference preference;
        if (WorkspacePreferences.getInstance().isCompromisedProtection()) {
            preference = findPreference("compromised_protection");
            preference.setSummary(getString(R.string.enabled));
        } else {
            preference = findPreference("compromised_protection");
            preference.setSummary(getString(R.string.disabled));
        }

        preference = findPreference("device_status_logs");
        if (!DeviceStatusLogHelper.logFileExists()) {
            preference.setEnabled(false);
        }

        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), DeviceStatusActivity.class);
                startActivity(intent);
                // Returning false leaves further click handling to the preference after the
                // activity has been started.
                return false;
            }
        });
    }
}
