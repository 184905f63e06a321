/*
 * Fills a preference screen that shows the current connection as a checkbox the user cannot
 * toggle. onCreate loads the preference XML, and setupNetworkPreference then reads the active
 * network type, plus the SSID when on Wi-Fi, to set that checkbox's title, summary and checked
 * state. setupGcmPreference makes a second checkbox unselectable.
 */
package com.lanrilor.workspace.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;

public class NetworkPreferenceActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(com.lanrilor.workspace.R.xml.network_preference_frag);

        setupNetworkPreference();
        setupGcmPreference();
    }

    private void setupNetworkPreference() {
        String notConnected = getResources().getString(R.string.not_connected);
        // Being unselectable leaves the checkbox as a display only, with its checked state set
        // from code below.
        CheckBoxPreference connected = (CheckBoxPreference) findPreference("network_type");
        connected.setSelectable(false);

        String networkType = getNetworkType();
        // Matching is case-insensitive. "WIFI" gives the Wi-Fi title and a summary of the
        // connected_to text, a space and the SSID. "MOBILE" gives the mobile data title. Any other
        // name, such as "ETHERNET" or the not_connected text, becomes the title as is, with an
        // empty summary.
        if (networkType.equalsIgnoreCase("WIFI")) {
            connected.setTitle(getResources().getString(R.string.wifi));
            connected.setSummary(getResources().getString(R.string.connected_to) + " " + getWifiSsid());
        } else {
            if (networkType.equalsIgnoreCase("MOBILE")) {
                connected.setTitle(getResources().getString(R.string.mobile_data_connection));
            } else {
                connected.setTitle(networkType);
            }
            connected.setSummary("");
        }

        // The box is unchecked only when getNetworkType fell back to the not_connected text. Any
        // connected type checks it and also runs setupGcmPreference.
        if (networkType.equalsIgnoreCase(getString(R.string.not_connected))) {
            connected.setChecked(false);
        } else {
            connected.setChecked(true);
            setupGcmPreference();
        }

    }

    private String getNetworkType() {
        Context context = (Context) this;

        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = conManager.getActiveNetworkInfo();
        // This default covers both a missing active network and one that is present but not
        // connected.
        String networkType = getString(R.string.not_connected);

        if (network != null && network.isConnected())
            networkType = network.getTypeName();

        return networkType;
    }

    private String getWifiSsid() {

        WifiManager wifiManager = (WifiManager) this.getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiSSID = wifiInfo.getSSID();

        return wifiSSID;
    }

    private void setupGcmPreference() {

        WorkspacePreferences preference = WorkspacePreferences.getInstance();

        String brandName = WorkspaceApp.k().getString(R.string.package_brand);
        String cloudMessage = WorkspaceApp.k().getString(R.string.Lanrilor_cloud_messaging);
        CheckBoxPreference cb = (CheckBoxPreference) findPreference("network_gcm");
        cb.setSelectable(false);

    }
}
