/*
 * Wraps another SSLSocketFactory so that each TLS socket it creates has finished its handshake and
 * passed the listener's check before it is returned. Each createSocket overload delegates to the
 * wrapped factory and then runs verify, which reads the peer chain and derives an auth type from
 * the negotiated cipher suite. A rejected chain closes the socket and surfaces as an SSLException.
 * The cipher suite lists come straight from the delegate.
 */
package com.lanrilor.certpinning;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Completes the handshake of each socket and lets the listener check the peer before use. */
public class PinningSocketFactory extends SSLSocketFactory {

    public interface HandshakeListener {
        void checkTrusted(InetAddress address, X509Certificate[] chain, String authType) throws CertificateException;
    }

    private final SSLSocketFactory delegate;
    private final HandshakeListener listener;

    public PinningSocketFactory(SSLSocketFactory delegate, HandshakeListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    private Socket verify(Socket socket) throws IOException {
        // A socket that is not an SSLSocket is returned as is, with no check.
        if (!(socket instanceof SSLSocket)) {
            return socket;
        }
        SSLSocket sslSocket = (SSLSocket) socket;
        // Forces the handshake now, so its errors are thrown here, and so the session and peer
        // certificates are available for the lines below.
        sslSocket.startHandshake();
        SSLSession session = sslSocket.getSession();
        Certificate[] peer = session.getPeerCertificates();
        X509Certificate[] chain = new X509Certificate[peer.length];
        for (int i = 0; i < peer.length; i++) {
            chain[i] = (X509Certificate) peer[i];
        }
        String cipher = session.getCipherSuite();
        // "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" gives "ECDHE_RSA"; a suite without either
        // marker, such as "TLS_AES_128_GCM_SHA256", gives "RSA".
        String authType = cipher.contains("_ECDHE_ECDSA_") ? "ECDHE_ECDSA"
                : cipher.contains("_ECDHE_RSA_") ? "ECDHE_RSA" : "RSA";
        try {
            listener.checkTrusted(sslSocket.getInetAddress(), chain, authType);
        } catch (CertificateException e) {
            // Closing before the throw means the caller never receives the rejected connection;
            // the original exception stays attached as the cause, so an
            // SSLPinningCertificateException and its host can still be reached through getCause.
            sslSocket.close();
            throw new SSLException(e.getMessage(), e);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return verify(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return verify(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return verify(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return verify(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return verify(delegate.createSocket(address, port, localAddress, localPort));
    }
}
