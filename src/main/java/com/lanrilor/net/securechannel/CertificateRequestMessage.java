/*
 * POSTs the device name and identifier as JSON to the secure channel certificate endpoint and
 * keeps the parsed reply. The default response is built from an empty object and is not valid. A
 * caller checking isValid after sending therefore sees failure whenever nothing usable came back.
 */
package com.lanrilor.net.securechannel;

import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;


import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the secure channel server at the given URL for its public certificate.
 */
class CertificateRequestMessage extends HttpPostMessage {

    private final String deviceName;
    private final String deviceIdentifier;
    private final String url;
    private CertificateResponse certificateResponse = new CertificateResponse(new JSONObject());

    CertificateRequestMessage(String deviceName, String deviceIdentifier, String url) {
        super("");
        this.deviceName = deviceName;
        this.deviceIdentifier = deviceIdentifier;
        this.url = url;
    }

    CertificateResponse getCertificateResponse() {
        return certificateResponse;
    }

    @Override
    public ServerAddress getServerAddress() {
        // Pinning is off for this request, and setPath replaces whatever path url carried.
        ServerAddress address = ServerAddress.create(url, false);
        address.setPath("/deviceservices/securechannel/certificate");
        return address;
    }

    @Override
    protected String getContentType() {
        return "application/json";
    }

    @Override
    protected byte[] getPostData() {
        JSONObject json = new JSONObject();
        try {
            json.put("DeviceName", deviceName);
            // A null identifier is sent as an empty string, so the DeviceIdentifier key always
            // appears in the body.
            json.put("DeviceIdentifier", deviceIdentifier == null ? "" : deviceIdentifier);
        } catch (JSONException e) {
            Logger.error("Could not build the certificate request.", e);
        }
        return json.toString().getBytes();
    }

    @Override
    public void onResponse(byte[] response) {
        try {
            // If the reply is not valid JSON, the earlier response stays in place; unless an
            // earlier reply was parsed, that is the invalid default.
            certificateResponse = new CertificateResponse(new JSONObject(new String(response)));
        } catch (JSONException e) {
            Logger.error("The certificate response is not valid JSON.", e);
        }
    }
}
