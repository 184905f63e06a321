package com.lanrilor.workspace.userprofile;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the enrolled user's profile from the user profile host, at
 * /deviceservices/awmdmsdk/v1/platform/5/uid/DEVICE_UID/userprofile. The caller sets the HMAC
 * header.
 * Reply: a flat JSON object of attributes, e.g. {"AccountType":"Directory","UserId":"42",
 * "UserName":"jdoe"}; getAttributes holds each key with its value as text.
 */
public class UserProfileMessage extends HttpGetMessage
{
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public UserProfileMessage()
    {
        super(WorkspaceApp.getUserAgent());
    }

    @Override
    public ServerAddress getServerAddress()
    {
        ServerAddress serverAddress = WorkspacePreferences.getInstance().getUserProfileConfig();
        serverAddress.setResourcePath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%s/userprofile",
                LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())));
        return serverAddress;
    }

    @Override
    public void onResponse(byte[] data)
    {
        attributes.clear();
        if (data == null || data.length == 0)
        {
            return;
        }
        try
        {
            JSONObject json = new JSONObject(new String(data));
            Iterator<String> keys = json.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                // Values are kept as text; JSON null is kept as null.
                attributes.put(key, json.isNull(key) ? null : json.optString(key));
            }
        }
        catch (JSONException e)
        {
            Logger.error("Error parsing the user profile response.", e);
        }
    }

    public Map<String, Object> getAttributes()
    {
        return attributes;
    }
}
