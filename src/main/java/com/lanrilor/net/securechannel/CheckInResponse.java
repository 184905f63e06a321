package com.lanrilor.net.securechannel;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * The server's reply to a {@link CheckInMessage}: the nonce it was sent, the security level it
 * grants and the identifier it gives the device.
 */
class CheckInResponse {

    private final String nonce;
    private final SecurityLevel securityLevel;
    private final String deviceIdentifier;

    CheckInResponse(JSONObject json) {
        nonce = json.optString("Nonce", "");
        securityLevel = SecurityLevel.fromValue(json.optInt("SecurityLevel", SecurityLevel.UNKNOWN.value));
        deviceIdentifier = json.optString("DeviceIdentifier", "");
    }

    /** True where the server echoed the nonce sent and named the device. */
    boolean isValid(String sentNonce) {
        return !TextUtils.isEmpty(sentNonce) && sentNonce.equals(nonce)
                && !TextUtils.isEmpty(deviceIdentifier);
    }

    SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    String getDeviceIdentifier() {
        return deviceIdentifier;
    }
}
