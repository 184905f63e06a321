/*
 * Handles connectivity broadcasts by updating SSO online and offline timing. When connected it
 * stores the current SSID, and when disconnected it shows that stored SSID once if a Wi-Fi
 * password is required. After each change it refreshes the app-wrapper Wi-Fi state.
 */
package com.lanrilor.workspace.intent.download;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import com.lanrilor.util.NetworkUtility;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.WorkspacePreferences;
import com.lanrilor.workspace.appwrapper.AppWrapperSettings;
import com.lanrilor.workspace.profile.ProfileManager;
import com.lanrilor.workspace.sso.OfflineTimeoutManager;
import com.lanrilor.workspace.sso.SSOPreferences;
import com.lanrilor.workspace.sso.SsoUtility;
import com.lanrilor.workspace.utility.DeviceUtility;

public class ConnectivityChangeHandler implements IntentHandler
{
    @Override
    public void handle(Context context, Intent intent)
    {
        switch(intent.getAction())
        {

            case  ConnectivityManager.CONNECTIVITY_ACTION :
                // The Wi-Fi state refresh runs after the timing updates.
                handleConnectivityChange(context);
                AppWrapperSettings.refreshWifiState();
                break;

            default:
                break;
        }
    }

    private void handleConnectivityChange(Context context)
    {
        // The connection state from the passed context picks the branch below.
        boolean isConnected = NetworkUtility.isNetworkConnected(context);
        WorkspacePreferences preferences = WorkspacePreferences.getInstance();
        if (isConnected)
        {


            // This nested check uses the application context. The ordered offline-timeout
            // broadcast is sent only if that check reports no connection, the app is in the
            // foreground, and offline access is not allowed for its own package.
            if (!NetworkUtility.isNetworkConnected(WorkspaceApp.getInstance()))
            {
                if(WorkspaceApp.isInForeground() &&
                        !SsoUtility.getInstance().isOfflineAccessAllowed(WorkspaceApp.getInstance().getPackageName()))
                {
                    Intent i = new Intent("com.lanrilor.sdk.action.offlinetimedout");
                    WorkspaceApp.getInstance().sendOrderedBroadcast(i, null);
                }
            }

            // On connect, the stored online time is expired and any pending offline timeout is
            // cancelled.
            SSOPreferences.getInstance().expireOnlineTime();
            OfflineTimeoutManager.cancelTimeout();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The SSID is saved here so the disconnected branch can show it later.
            preferences.setPresentSsid(wifi.getConnectionInfo().getSSID());
        }
        else
        {
            // On disconnect, the online time is recorded for the offline-timeout logic.
            SSOPreferences.getInstance().recordOnlineTime();
            OfflineTimeoutManager.getInstance();
            if(ProfileManager.getInstance().isWifiPasswordRequired())
            {
                String connectedAp = WorkspacePreferences.getInstance().getPresentSsid();
                // Shows the last saved SSID, then clears the flag so the toast appears once each
                // time the flag is set.
                Toast.makeText(context, context.getResources().getString(R.string.wifi_ssid, connectedAp), Toast.LENGTH_LONG).show();
                ProfileManager.getInstance().setWifiPasswordRequired(false);
            }
        }
    }

}
