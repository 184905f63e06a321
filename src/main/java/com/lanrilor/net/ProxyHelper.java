package com.lanrilor.net;

import android.text.TextUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The HTTP proxy the device is set to use (the proxyHost/proxyPort system properties).
 */
final class ProxyHelper {

    private ProxyHelper() {
    }

    /** The configured proxy, or {@link Proxy#NO_PROXY} where none is set. */
    static Proxy getProxy() {
        String host = System.getProperty("https.proxyHost", System.getProperty("http.proxyHost"));
        if (TextUtils.isEmpty(host)) {
            return Proxy.NO_PROXY;
        }
        String port = System.getProperty("https.proxyPort", System.getProperty("http.proxyPort", "8080"));
        try {
            return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, Integer.parseInt(port.trim())));
        } catch (NumberFormatException e) {
            return Proxy.NO_PROXY;
        }
    }

    /** The proxy to open a connection through, or null for a direct connection. */
    static Proxy resolve(Proxy proxy) {
        return proxy == null || proxy.type() == Proxy.Type.DIRECT ? null : proxy;
    }
}
