/*
 * Sends a local broadcast whenever network-access validity, as judged by NetworkAccessValidator,
 * differs from the last recorded value.
 */
package com.lanrilor.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class NetworkAccessNotifier {
    public static String validityChangedAction = "com.lanrilor.sdk.network_access_validity_changed";
    public static String validityExtraKey = "is_network_access_valid";

    /**
     * Starts false, so the first update broadcasts only if access is valid; an invalid first
     * result sends nothing.
     */
    private static boolean lastValid = false;

    public static void updateNetworkAccess(Context context) {
        NetworkAccessValidator validator = new NetworkAccessValidator();
        boolean currentValidity = validator.isNetworkAccessValid(context);
        if  (currentValidity != lastValid) {
            lastValid = currentValidity;
            broadcastValidity(context);
        }
    }

    private static void broadcastValidity(Context context)
    {
        // The extra carries the newly stored value under validityExtraKey.
        Intent intent = new Intent(validityChangedAction);
        intent.putExtra(validityExtraKey, lastValid);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
