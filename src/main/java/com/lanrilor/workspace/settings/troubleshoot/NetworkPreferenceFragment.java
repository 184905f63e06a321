/*
 * Shows the current connection as a display-only checkbox. When connected, it is checked and
 * titled as Wi-Fi with the SSID, as mobile data, or with the raw type name; otherwise it is
 * unchecked and shows the not-connected text. The screen is built from the XML resource named by
 * the "resource" argument. The context field must be set before updateNetworkPreference runs,
 * since its string and Wi-Fi lookups go through it. The network_gcm checkbox is also made
 * unselectable.
 */
package com.lanrilor.workspace.settings.troubleshoot;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;

@TargetApi(11)
public class NetworkPreferenceFragment extends PreferenceFragment {

    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int resourceID = getActivity().getResources().getIdentifier(getArguments().getString("resource"), "xml",
                getActivity().getPackageName());
        context = WorkspaceApp.getInstance();
        addPreferencesFromResource(resourceID);

        updateNetworkPreference();
        configureGcmPreference();
    }

    private void updateNetworkPreference() {
        String notConnectedText = getResources().getString(R.string.not_connected);
        CheckBoxPreference networkPreference = (CheckBoxPreference) findPreference("network_type");
        // Making it unselectable means the checkbox only reports state and cannot be toggled by
        // the user.
        networkPreference.setSelectable(false);

        String networkType = getActiveNetworkType();
        // Type names are matched ignoring case, so "WIFI" and "wifi" both take the Wi-Fi branch;
        // an unmatched name such as "ETHERNET" becomes the title.
        if (networkType.equalsIgnoreCase("WIFI")) {
            networkPreference.setTitle(context.getResources().getString(R.string.wifi));
            networkPreference.setSummary(context.getResources().getString(R.string.connected_to) + " " + getWifiSsid());
        } else if (networkType.equalsIgnoreCase("MOBILE")) {
            networkPreference.setTitle(context.getResources().getString(R.string.mobile_data_connection));
            networkPreference.setSummary("");
        } else {
            networkPreference.setTitle(networkType);
            networkPreference.setSummary("");
        }

        // getActiveNetworkType returns the not-connected text when there is no connection, so
        // comparing against the same resource string decides the check state.
        if (networkType.equalsIgnoreCase(getString(R.string.not_connected))) {
            networkPreference.setChecked(false);
        } else {
            networkPreference.setChecked(true);
            // When connected, configureGcmPreference runs a second time, after the call in
            // onCreate.
            configureGcmPreference();
        }
    }

    /**
     * Get the network type (Mobile, wifi)
     * 
     * @return the type name of the active network, or the not-connected text if no network is connected.
     */
    private String getActiveNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnected()) {
            return getString(R.string.not_connected);
        }

        // getTypeName gives the legacy type name of the connected network, which the caller
        // matches against WIFI and MOBILE.
        String networkType = networkInfo.getTypeName();

        return networkType;
    }

    private String getWifiSsid() {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
    }

    private void configureGcmPreference() {
        WorkspacePreferences settings = WorkspacePreferences.getInstance();
        String packageBrand = WorkspaceApp.getInstance().getString(R.string.package_brand);
        String lanrilorCloudMessaging = WorkspaceApp.getInstance().getString(R.string.Lanrilor_cloud_messaging);
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("network_gcm");
        pref.setSelectable(false);
    }
}
