package com.lanrilor.login.net;

import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Fetches the EULA the device has to accept for the app. Reply:
 * {"EulaContentId":12,"EulaContent":"&lt;html&gt;..."}. Signed with the device's HMAC key.
 */
public class FetchEulaMessage extends HttpGetMessage
{
    private static final String TAG = "FetchEulaMessage";

    private final String appId;
    private final String serverUrl;
    private final String deviceUid;
    private EulaContent eulaContent;

    public FetchEulaMessage(String userAgent, String appId, String serverUrl, String deviceUid, String hmacKey)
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
        serverAddress.appendPath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%s/eula?appid=%s", deviceUid, appId));
        return serverAddress;
    }

    @Override
    public void onResponse(byte[] data)
    {
        try
        {
            JSONObject json = new JSONObject(new String(data));
            eulaContent = new EulaContent(json.getLong("EulaContentId"), json.getString("EulaContent"));
        }
        catch (JSONException e)
        {
            Logger.error(TAG, "Error parsing the EULA response.", e);
        }
    }

    /**
     * @return the fetched EULA, or null when none was received
     */
    public EulaContent getEulaContent()
    {
        return eulaContent;
    }

    /**
     * A EULA: its content id, which the acceptance names, and its HTML text.
     */
    public static class EulaContent implements Serializable
    {
        private final long contentId;
        private final String text;

        public EulaContent(long contentId, String text)
        {
            this.contentId = contentId;
            this.text = text;
        }

        /**
         * @return the content id, sent back when the EULA is accepted
         */
        public long getTimeout()
        {
            return contentId;
        }

        /**
         * @return the HTML text of the EULA
         */
        public String getServerAddress()
        {
            return text;
        }
    }
}
