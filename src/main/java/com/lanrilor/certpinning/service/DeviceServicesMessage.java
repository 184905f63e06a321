/*
 * Sends an HMAC-signed GET to the certificate pinning endpoint under the given host. The JSON body
 * is parsed into pinnedKeys, which stays null when parsing fails.
 */
package com.lanrilor.certpinning.service;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceServicesMessage extends HttpGetMessage {
    private String host;

    public PinnedKeys pinnedKeys;

    DeviceServicesMessage(HMACHeader hmacHeader, String host) {
        super("");
        this.host = host;
        setHMACHeader(hmacHeader);
    }

    @Override
    public ServerAddress getServerAddress() {
        if (!host.toLowerCase().startsWith("https://")
                && !host.toLowerCase().startsWith("http://"))
            host = "https://" + host;
        return ServerAddress.of(host + "/DeviceServices/CertificatePinningEndpoint",
                true);
    }

    @Override
    public void onResponse(byte[] responseBytes) {
        try {
            String json = new String(responseBytes);
            JSONObject pinnedKeysJson = new JSONObject(json);
            pinnedKeys = new PinnedKeys(pinnedKeysJson);
        } catch (JSONException e) {
            Logger.error("DSPinnedPublicKeyMessage", "could not parse trust service response", e);
        }
    }
}
