/*
 * Reports an attestation result to the server's Verify endpoint as an HMAC-signed JSON POST and
 * records the server's verdict. It carries either a JWS attestation statement or an error code,
 * and getPostData chooses which one to send. onResponse fills compromised, compromisedStatusCode
 * and errorMessage, which are read through the getters after send().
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

public class VerifyResponseMessage extends HttpPostMessage
{
    private String deviceUid;
    private String bundleId;
    private String serverUrl;
    private String attestationStatement;
    /**
     * Acts as a switch in getPostData: any value other than -1 is sent, and the statement is then
     * left out.
     */
    private int errorCode;

    /**
     * These keep their defaults (false, 0, null) when the reply body is null or empty, so such a
     * reply reads as not compromised.
     */
    private boolean compromised;
    private int compromisedStatusCode;
    private String errorMessage;

    VerifyResponseMessage(String deviceId, String bundleId, String attestationStatement, int errorCode, String serverUrl, String hmacKey)
    {
        super("");
        this.deviceUid = deviceId;
        this.bundleId = bundleId;
        this.attestationStatement = attestationStatement;
        this.errorCode = errorCode;
        this.serverUrl = serverUrl;

        setHMACHeader(new HMACHeader(hmacKey, bundleId, deviceId));
    }

    public boolean isDeviceCompromised() {
        return compromised;
    }

    public int getCompromisedStatusCode() {
        return compromisedStatusCode;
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
            // For example, errorCode 8 with a null statement sends the two ids plus ErrorCode 8,
            // while errorCode -1 with a JWS string sends that string under AttestationStatement.
            // With -1 and a null statement, only the two ids are sent.
            if(errorCode != -1)
                requestObject.put("ErrorCode", errorCode);
            else if(attestationStatement != null)
                requestObject.put("AttestationStatement", attestationStatement);

            String data = requestObject.toString();
            content = data.getBytes("UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Logger.error("VerifyResponseMessage", "Error building JSON message payload.", e);
        }

        // Null when building or encoding fails; the error is only logged.
        return content;
    }

    @Override
    public ServerAddress getServerAddress() {
        ServerAddress serverAddress = ServerAddress.create(serverUrl, true);
        serverAddress.setPath("DeviceServices/SafetyNetAttestation/Verify");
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
                    // optBoolean and optInt fall back to false and 0 for absent or mistyped
                    // fields, so a reply without these keys reads as not compromised with code 0.
                    compromised = responseJson.optBoolean("IsDeviceCompromised");
                    compromisedStatusCode = responseJson.optInt("CompromisedStatusCode");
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
