package com.lanrilor.bizlib.settings;

import com.lanrilor.net.ConnectionInfo;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecurityLevel;
import com.lanrilor.util.StringPair;

public interface DeviceConfig extends BeaconStateStore {

    /**
     * Returns if the current settings are available for the server.
     * @param server
     */
    boolean isKnownServer(final String server);

    /**
     * Returns the Console URL.
     */
    String getConsoleUrl();

    /**
     * Sets the host name in the data store.
     * @param hostApp  host name
     */
    void setHostName(final String hostApp);

    /**
     * Returns the enrollment token.
     */
    String getEnrollmentToken();

    /**
     * Returns the URL for the beacon.
     */
    ServerAddress getBeaconUrl();

    /**
     * Returns the server address.
     */
    ServerAddress getServerUrl();

    /**
     * Returns the device ID.
     */
    String getDeviceId();
    String getDeviceUid();
    String getDeviceName();
    String getUserName();
    String getSiteId();
    String getGroupId();
    StringPair getKeyCredentials();
    boolean checkPolicy(final StringPair sp);

    boolean isLoggedIn();

    boolean isDomainAllowed(final String uid);

    SecurityLevel getSecurityLevel();

    boolean meetsSecurityLevel(final SecurityLevel sl);

    String getAccountName();

    ConnectionInfo getConnectionInfo();

    String getToken();

    boolean isEnrolledUser();

    boolean isLocationEnabled();
}
