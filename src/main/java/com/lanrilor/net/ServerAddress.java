package com.lanrilor.net;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The address a server message is sent to: protocol, host, port, an application path and a
 * resource path below it, with the flags that decide how the connection is secured (pinning,
 * ignoring SSL errors) and the keys that sign its responses.
 */
public class ServerAddress extends ConnectionInfo {

    private String protocol = "https";
    private String appPath = "";
    private String path = "";
    private boolean ignoreSslErrors;
    private boolean pinned;
    private String signingKey;
    private String signingCertificate;

    public ServerAddress() {
    }

    /**
     * Parses a full URL; a URL without a scheme is taken as https. The URL's path and query
     * become the resource path.
     *
     * @throws IllegalArgumentException for a URL that cannot be parsed
     */
    public static ServerAddress create(String url, boolean pinned) {
        String full = url.contains("://") ? url : "https://" + url;
        URL parsed;
        try {
            parsed = new URL(full);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid server url", e);
        }
        ServerAddress address = new ServerAddress();
        address.protocol = parsed.getProtocol();
        address.host = parsed.getHost();
        address.port = parsed.getPort();
        address.path = parsed.getFile();
        address.pinned = pinned;
        return address;
    }

    public static ServerAddress fromUrl(String url, boolean pinned) {
        return create(url, pinned);
    }

    public static ServerAddress of(String url, boolean pinned) {
        return create(url, pinned);
    }

    /**
     * A host given with a scheme, port or path (as users type a server URL) keeps only its host
     * and port; the scheme and path are taken too where given.
     */
    @Override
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
            } catch (IllegalArgumentException e) {
                // kept as given below
            }
        }
        super.setHost(host);
    }

    public String getHostName() {
        return host;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setScheme(String scheme) {
        setProtocol(scheme);
    }

    /** The port, or the protocol's default port when none is set. */
    @Override
    public int getPort() {
        return port != -1 ? port : (isSecure() ? 443 : 80);
    }

    public String getAppPath() {
        return appPath;
    }

    public void setAppPath(String appPath) {
        this.appPath = appPath == null ? "" : appPath;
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

    /** Adds a part to the end of the resource path, with one slash between the two. */
    public void appendPath(String part) {
        if (TextUtils.isEmpty(part)) {
            return;
        }
        boolean slashEnd = path.endsWith("/");
        boolean slashStart = part.startsWith("/");
        if (slashEnd && slashStart) {
            path = path + part.substring(1);
        } else if (slashEnd || slashStart || path.isEmpty()) {
            path = path + part;
        } else {
            path = path + "/" + part;
        }
    }

    public void setIgnoreSslErrors(boolean ignoreSslErrors) {
        this.ignoreSslErrors = ignoreSslErrors;
    }

    public boolean isIgnoreSslErrors() {
        return ignoreSslErrors;
    }

    public boolean isSslEnabled() {
        return isSecure();
    }

    public boolean isSecure() {
        return "https".equalsIgnoreCase(protocol);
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

    /** The base URL: protocol, host and port, without the paths. */
    public String getUrl() {
        return protocol + "://" + host + (port == -1 ? "" : ":" + port);
    }

    public String getBaseUrl() {
        return getUrl();
    }

    public String getAddress() {
        return toString();
    }

    /** The full URL: the base URL, then the application path, then the resource path. */
    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(getUrl());
        String app = appPath.startsWith("/") ? appPath.substring(1) : appPath;
        if (!app.isEmpty()) {
            url.append('/').append(app);
        }
        if (!path.isEmpty()) {
            boolean slashEnd = url.charAt(url.length() - 1) == '/';
            if (path.startsWith("/")) {
                url.append(slashEnd ? path.substring(1) : path);
            } else {
                url.append(slashEnd || path.startsWith("?") ? "" : "/").append(path);
            }
        }
        return url.toString();
    }
}
