package com.lanrilor.net;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The address a server message is sent to: protocol, host, port and path, with the flags that
 * decide how the connection is secured (pinning, ignoring SSL errors) and the keys that sign it.
 */
public class ServerAddress {

    private String protocol = "https";
    private String host = "";
    private int port = -1;
    private String path = "";
    private boolean ignoreSslErrors;
    private boolean pinned;
    private String signingKey;
    private String signingCertificate;

    public ServerAddress() {
    }

    /**
     * Parses a full URL; a URL without a scheme is taken as https.
     */
    public static ServerAddress create(String url, boolean pinned) throws MalformedURLException {
        String full = url.contains("://") ? url : "https://" + url;
        URL parsed = new URL(full);
        ServerAddress address = new ServerAddress();
        address.protocol = parsed.getProtocol();
        address.host = parsed.getHost();
        address.port = parsed.getPort();
        address.path = parsed.getFile();
        address.pinned = pinned;
        return address;
    }

    public static ServerAddress fromUrl(String url, boolean pinned) throws MalformedURLException {
        return create(url, pinned);
    }

    public static ServerAddress of(String url, boolean pinned) throws MalformedURLException {
        return create(url, pinned);
    }

    /**
     * A host given with a scheme or a path (as users type a server URL) keeps only its host and
     * port; the scheme and path are taken too where given.
     */
    public void setHost(String host) {
        if (host != null && (host.contains("://") || host.contains("/") || host.contains(":"))) {
            try {
                ServerAddress parsed = create(host, pinned);
                if (host.contains("://")) {
                    protocol = parsed.protocol;
                }
                this.host = parsed.host;
                if (parsed.port != -1) {
                    port = parsed.port;
                }
                if (!TextUtils.isEmpty(parsed.path) && !"/".equals(parsed.path)) {
                    path = parsed.path;
                }
                return;
            } catch (MalformedURLException e) {
                // kept as given below
            }
        }
        this.host = host == null ? "" : host;
    }

    public String getHost() {
        return host;
    }

    public String getHostName() {
        return host;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setScheme(String scheme) {
        setProtocol(scheme);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port != -1 ? port : ("https".equalsIgnoreCase(protocol) ? 443 : 80);
    }

    public void setPath(String path) {
        this.path = path == null ? "" : path;
    }

    public String getPath() {
        return path;
    }

    public void setResourcePath(String path) {
        setPath(path);
    }

    public String getResourcePath() {
        return path;
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }

    public boolean isSslEnabled() {
        return "https".equalsIgnoreCase(protocol);
    }

    public boolean isSecure() {
        return isSslEnabled();
    }

    public boolean isPinned() {
        return pinned;
    }

    public String getSigningKey() {
        return signingKey;
    }

    public String getSigningCertificate() {
        return signingCertificate;
    }

    /** The base URL: protocol, host and port, without the path. */
    public String getUrl() {
        return protocol + "://" + host + (port == -1 ? "" : ":" + port);
    }

    public String getAddress() {
        return toString();
    }

    @Override
    public String toString() {
        String p = path.isEmpty() || path.startsWith("/") ? path : "/" + path;
        return getUrl() + p;
    }
}
