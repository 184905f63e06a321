/*
 * Builds the signed GET that asks for this device's EULA status for the app, and keeps what the
 * reply says. onResponse reads the boolean and marks the message valid only after that read
 * succeeds. A parse failure leaves valid false and acceptanceRequired at its default of false, so
 * callers must check isValid before they trust isAcceptanceRequired.
 */
package com.lanrilor.login.net;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the console whether this device still has to accept the EULA of the app. Reply:
 * {"IsEulaAcceptanceRequired":true|false}. Signed with the device's HMAC key.
 */
public class CheckEulaMessage extends HttpGetMessage
{
    private static final String TAG = "CheckEulaMessage";

    private final String appId;
    private final String serverUrl;
    private final String deviceUid;
    private boolean acceptanceRequired;
    private boolean valid;

    public CheckEulaMessage(String userAgent, String appId, String serverUrl, String deviceUid, String hmacKey)
    {
        super(userAgent);
        this.appId = appId;
        this.serverUrl = serverUrl;
        this.deviceUid = deviceUid;
        setHMACHeader(new HMACHeader.Builder().withKey(hmacKey).withGroupId(appId).withDeviceUid(deviceUid).build());
    }

    @Override
    public ServerAddress getServerAddress()
    {
        ServerAddress serverAddress = ServerAddress.create(serverUrl, true);
        // For example, device uid abc and app id x give /uid/abc/eula/status?appid=x under the
        // server URL.
        serverAddress.appendPath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%s/eula/status?appid=%s", deviceUid, appId));
        return serverAddress;
    }

    @Override
    public void onResponse(byte[] data)
    {
        try
        {
            // getBoolean throws JSONException when the key is missing or cannot be read as a
            // boolean, so the line below is then skipped.
            acceptanceRequired = new JSONObject(new String(data)).getBoolean("IsEulaAcceptanceRequired");
            // Set only after a successful read, so a bad or incomplete reply never looks valid.
            valid = true;
        }
        catch (JSONException e)
        {
            Logger.error(TAG, "Error parsing the EULA status response.", e);
        }
    }

    /**
     * @return whether a well-formed answer was received
     */
    public boolean isValid()
    {
        return valid;
    }

    public boolean isAcceptanceRequired()
    {
        // Meaningful only when isValid() is true; before any reply, or after a bad one, it is
        // false.
        return acceptanceRequired;
    }
}
