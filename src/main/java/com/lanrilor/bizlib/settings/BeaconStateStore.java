/*
 * The state store gives the beacon sender its server address and receives the results: received
 * time, console version and status, plus a secure-channel reset.
 */
package com.lanrilor.bizlib.settings;

import android.content.Context;

import com.lanrilor.bizlib.beacon.BeaconResponseStatusCode;
import com.lanrilor.net.ServerAddress;

public interface BeaconStateStore {
    ServerAddress getServerAddress();

    void setBeaconReceivedTime(long currentTimeMillis);

    void resetSecureChannel(Context context);

    void setConsoleVersion(String consoleVersion);

    void setBeaconStatus(BeaconResponseStatusCode ret);
}
