package com.lanrilor.certpinning;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * A trust manager whose check needs the peer's address: the handshake itself passes, and
 * {@link PinningSocketFactory} calls {@link #checkTrusted} before the socket is handed out.
 */
abstract class PinningTrustManager implements X509TrustManager, PinningSocketFactory.HandshakeListener {
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }
}
