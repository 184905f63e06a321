/*
 * Requests a nonce from the server's GenerateNonce endpoint as an HMAC-signed JSON POST. The
 * constructor fixes the device id, bundle id, server URL and signing header. The base class uses
 * getServerAddress, getContentType and getPostData to build the request and passes the reply body
 * to onResponse. onResponse fills nonce and errorMessage, which the caller reads after send().
 */
package com.lanrilor.safetynet.online;

import android.text.TextUtils;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateNonceMessage extends HttpPostMessage
{
    private String deviceUid;
    private String bundleId;
    private String serverUrl;
    /**
     * Stays null if the reply body is null or empty, and becomes "" when the JSON has no "Nonce"
     * key, because optString defaults to the empty string; callers should test for both.
     */
    private String nonce;
    private String errorMessage;

    GenerateNonceMessage(String deviceId, String bundleId, String serverUrl, String hmacKey)
    {
        super("");
        this.deviceUid = deviceId;
        this.bundleId = bundleId;
        this.serverUrl = serverUrl;

        // The signing header is built from the key together with the same bundle and device ids
        // that go into the body.
        setHMACHeader(new HMACHeader(hmacKey, bundleId, deviceId));
    }

    public String getNonce()
    {
        return nonce;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /*
     * This method is used to get content-type of data.
     */
    @Override
    public String getContentType() {
        return "application/json";
    }

    /*
     * This method is used to get the message payload in JSON format.
     */
    @Override
    public byte[] getPostData()
    {
        JSONObject requestObject = new JSONObject();
        byte[] content = null;

        try {
            requestObject.put("deviceUid", deviceUid);
            requestObject.put("bundleId", bundleId);

            String data = requestObject.toString();
            // For example, device "d1" and bundle "b1" give a body holding deviceUid "d1" and
            // bundleId "b1", encoded as UTF-8 bytes.
            content = data.getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.error("GenerateNonceMessage", "Error building JSON message payload.", e);
        }

        // Null when building or encoding fails; the error is only logged, so the caller gets no
        // exception.
        return content;
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress serverAddress = ServerAddress.create(serverUrl, true);
        serverAddress.setPath("DeviceServices/SafetyNetAttestation/GenerateNonce");
        return serverAddress;
    }

    @Override
    public void onResponse(byte[] bytes) {
        if(!ByteUtils.isEmpty(bytes))
        {
            String responseString = new String(bytes);
            if(!TextUtils.isEmpty(responseString))
            {
                try
                {
                    JSONObject responseJson = new JSONObject(responseString);
                    nonce = responseJson.optString("Nonce");
                    errorMessage = responseJson.optString("ErrorMessage");
                }
                catch (JSONException ex)
                {
                    errorMessage = "Error in parsing JSON from response " + ex.getMessage();
                }
            }
            else {
                errorMessage = "No response was received from server.";
            }
        }
    }
}
