/*
 * Decides whether the current connection is allowed, using the detected network type and policy
 * values read from the NetworkAccessV2 configuration section. When the feature switch is off,
 * every connection counts as valid. Otherwise Wi-Fi is checked against the Wi-Fi policy and SSID
 * list, and the other types against the cellular policy.
 */
package com.lanrilor.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.lanrilor.sdk.context.SDKContextHolder;

public class NetworkAccessValidator {
    private static String TAG = "NetworkAccessValidator";

    public boolean isNetworkAccessValid(Context context) {
        boolean isValid = true;
        if (isNetworkAccessEnabled()) {
            // Type codes come from NetworkUtility. Codes 2 and 3 read the same cellular policy but
            // test it differently.
            switch (NetworkUtility.getNetworkType(context)) {
                case 1: // Wi-Fi
                    isValid = isAllowedNetwork(context);
                    break;

                // Type 3 passes only when the policy is exactly 1, whereas type 2 below passes for
                // any nonzero policy. With the default of 0, both fail.
                case 3:
                    isValid = getCellularPolicy() == 1;
                    break;

                case 4: // no connectivity
                    Logger.debug(TAG, "No internet connectivity");
                    isValid = false;
                    break;

                case 2:
                    isValid = getCellularPolicy() != 0;
                    break;

                default:
                    Logger.error(TAG, "Unknown network connectivity state");
                    isValid = false;
                    break;
            }
        }
        return isValid;
    }

    public boolean isNetworkAccessEnabled() {
        String enabled = SDKContextHolder.getInstance().getConfiguration().getStringValue("NetworkAccessV2", "EnableNetworkAccess");
        // Only the text "true", in any case, turns the check on; empty or missing config turns it
        // off.
        return !TextUtils.isEmpty(enabled) ? Boolean.valueOf(enabled) : false;
    }

    private boolean isAllowedNetwork(Context context) {
        boolean valid;
        // Policy 1 allows any Wi-Fi, 2 requires an allowed SSID, and any other value blocks Wi-Fi.
        if (getWifiPolicy() == 1) {
            valid = true;
        } else if (getWifiPolicy() == 2) {
            valid = isOnAllowedSsid(context);
        } else {
            valid = false;
        }
        return valid;
    }

    public int getWifiPolicy() {
        String wifiPolicy = SDKContextHolder.getInstance().getConfiguration().getStringValue("NetworkAccessV2", "AllowWiFiConnection");
        // Empty config defaults to 2, the SSID allow-list. Non-numeric text throws
        // NumberFormatException.
        return TextUtils.isEmpty(wifiPolicy) ? 2 : Integer.valueOf(wifiPolicy);
    }

    public boolean isOnAllowedSsid(Context context) {
        String ssid = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo()
                .getSSID();
        // Strips surrounding double quotes so the name compares with the bare configured names.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        for (String allowedSsid : getAllowedSsids()) {
            // Configured entries are trimmed, so "home, office" matches office.
            if (allowedSsid.trim().equals(ssid)) {
                return true;
            }
        }
        return false;
    }

    public String[] getAllowedSsids() {
        return SDKContextHolder.getInstance().getConfiguration().getStringValue("NetworkAccessV2", "AllowedSSIDs").split(",");
    }

    public int getCellularPolicy() {
        String cellularPolicy = SDKContextHolder.getInstance().getConfiguration().getStringValue("NetworkAccessV2", "AllowCellularConnection");
        return TextUtils.isEmpty(cellularPolicy) ? 0 : Integer.valueOf(cellularPolicy);
    }
}
