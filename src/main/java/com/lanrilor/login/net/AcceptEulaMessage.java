/*
 * Builds the signed POST that records a EULA acceptance. The constructor sets the HMAC header from
 * the key, with the app id as group id and the device uid. getServerAddress puts the same device
 * uid and app id into the path and query, and getPostData turns the content id into the JSON body.
 * Once the message has been sent, isAccepted reads the status code it stored.
 */
package com.lanrilor.login.net;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the console that the user accepted the EULA with the given content id. Body:
 * {"EulaContentId":12}; an HTTP 200 reply means it was recorded. Signed with the device's HMAC key.
 */
public class AcceptEulaMessage extends HttpPostMessage
{
    private static final String TAG = "AcceptEulaMessage";

    private final String appId;
    private final String serverUrl;
    private final String deviceUid;
    private final long eulaContentId;

    public AcceptEulaMessage(String userAgent, String appId, String serverUrl, String deviceUid, long eulaContentId, String hmacKey)
    {
        super(userAgent);
        this.appId = appId;
        this.serverUrl = serverUrl;
        this.deviceUid = deviceUid;
        this.eulaContentId = eulaContentId;
        setHMACHeader(new HMACHeader.Builder().withKey(hmacKey).withGroupId(appId).withDeviceUid(deviceUid).build());
    }

    @Override
    public ServerAddress getServerAddress()
    {
        ServerAddress serverAddress = ServerAddress.create(serverUrl, true);
        // For example, device uid abc and app id x give the path
        // /deviceservices/awmdmsdk/v1/platform/5/uid/abc/eula/accept?appid=x.
        serverAddress.appendPath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%s/eula/accept?appid=%s", deviceUid, appId));
        return serverAddress;
    }

    @Override
    public String getContentType()
    {
        return "application/json";
    }

    @Override
    public byte[] getPostData()
    {
        try
        {
            return new JSONObject().put("EulaContentId", eulaContentId).toString().getBytes();
        }
        catch (JSONException e)
        {
            Logger.error(TAG, "Error building the EULA acceptance.", e);
            // If the JSON cannot be built, the body is an empty array rather than null.
            return new byte[0];
        }
    }

    public boolean isAccepted()
    {
        // Only an exact 200 counts; any other 2xx status, such as 201 or 204, returns false.
        return getResponseStatusCode() == 200;
    }
}
