/*
 * Classifies the active network into one of four reachability levels from its NetworkCapabilities
 * and hands the result to a callback. Internet capability is tested first, then system validation,
 * then whether the transport is cellular.
 */
package com.lanrilor.certpinning;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.lanrilor.task.SuccessCallback;

/** Tells whether the device has a network that reaches the internet, and of which kind. */
class NetworkReachability {
    enum Status {
        UNREACHABLE,
        CONNECTED_UNREACHABLE,
        REACHABLE_VIA_CARRIER_DATA_NETWORK,
        REACHABLE_VIA_LOCAL_AREA_NETWORK
    }

    private final Context context;

    NetworkReachability(Context context) {
        this.context = context;
    }

    /**
     * The callback runs synchronously on the calling thread before this method returns.
     */
    void checkReachability(String taskId, SuccessCallback<Status> callback) {
        callback.onSuccess(getStatus());
    }

    private Status getStatus() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network or no capabilities all fall through to
        // UNREACHABLE below.
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return Status.UNREACHABLE;
        }
        // A network that reports internet but that the system has not validated, such as one
        // stopped at a sign-in page, gives CONNECTED_UNREACHABLE.
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return Status.CONNECTED_UNREACHABLE;
        }
        // Every validated transport other than cellular, such as Wi-Fi or Ethernet, counts as
        // local area.
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? Status.REACHABLE_VIA_CARRIER_DATA_NETWORK : Status.REACHABLE_VIA_LOCAL_AREA_NETWORK;
    }
}
