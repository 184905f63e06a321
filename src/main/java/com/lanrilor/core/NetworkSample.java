package com.lanrilor.core;

import java.net.NetworkInterface;

/**
 * A network interface together with the connectivity type it was sampled for.
 */
public class NetworkSample {

    private final NetworkInterface networkInterface;
    private final int type;

    public NetworkSample(NetworkInterface networkInterface, int type) {
        this.networkInterface = networkInterface;
        this.type = type;
    }

    public NetworkInterface getNetworkInterface() {
        return networkInterface;
    }
}
