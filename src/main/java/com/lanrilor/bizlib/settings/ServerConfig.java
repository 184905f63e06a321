/*
 * Server-side settings: console version, secure-channel and beacon flags, online state, beacon
 * path and compromised state.
 */
package com.lanrilor.bizlib.settings;

public interface ServerConfig {
    void setConsoleVersionValue(String value);
    String getConsoleVersion();
    boolean isSecureChannelEnabled();
    boolean isBeaconEnabled();
    boolean isOnline();
    String getBeaconPath();
    boolean isCompromised();
}
