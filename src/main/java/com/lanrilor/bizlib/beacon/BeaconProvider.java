package com.lanrilor.bizlib.beacon;

import com.lanrilor.bizlib.settings.BeaconStateStore;

import java.util.Map;

public interface BeaconProvider {
    /**
     * Gets the instance of the BeaconStateStore used with the beacon provider.
     * @return The instance of the BeaconStateStore used with the beacon provider.
     */
    BeaconStateStore getStateStore();

    /**
     * Creates the payload builder for the beacon to be sent.
     * @param extraFields Any additional fields to send with the beacon
     * @return The BeaconPayloadBuilder that will be used to filter info into beacon
     */
    BeaconPayloadBuilder createBeacon(Map<String, String> extraFields);
}
