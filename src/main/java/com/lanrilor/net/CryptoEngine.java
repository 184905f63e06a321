/*
 * SSL socket factory decorator. Every socket-creating overload calls the wrapped factory and
 * passes the result through enable. The cipher-suite queries are forwarded unchanged. enable
 * widens a socket's enabled protocol list to everything that socket supports.
 */
package com.lanrilor.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory so that its sockets enable every protocol they support (TLS 1.1 and 1.2
 * are off by default before Android 5.0).
 */
class CryptoEngine extends SSLSocketFactory {

    private final SSLSocketFactory delegate;

    CryptoEngine(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Sockets that are not SSL sockets are returned as they are. For SSL sockets, the protocols
     * are set right after creation and before the socket is handed back, so they are in place
     * before any handshake.
     */
    private Socket enable(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols());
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

    /**
     * The layered overload wraps an existing socket and gets the same protocol widening as the
     * freshly created ones.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enable(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enable(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enable(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enable(delegate.createSocket(address, port, localAddress, localPort));
    }
}
