package com.lanrilor.net;

/**
 * A host and a port to connect to; -1 stands for the port not being set.
 */
public class ConnectionInfo {

    protected String host = "";
    protected int port = -1;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host == null ? "" : host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
