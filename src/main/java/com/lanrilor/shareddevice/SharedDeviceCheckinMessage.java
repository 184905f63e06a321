/*
 * Builds a shared-device check-in request for the LanriLor server. Its JSON body carries the
 * inherited deviceId, a device type of 5 and the authentication group. It is sent to the v3
 * shared-device check-in path on the configured server. The staging resource id and message type
 * are fixed strings, and the body is rebuilt on every getPostData call.
 */
package com.lanrilor.shareddevice;

import com.lanrilor.net.BaseStagingMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.net.securechannel.SecurableMessage;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a message to the LanriLor server to perform the check-in API for shared
 * devices
 */

public class SharedDeviceCheckinMessage extends BaseStagingMessage implements SecurableMessage
{
    private String authenticationGroup;

    @Override
    public String getStagingResourceId()
    {
        return "accepteula";
    }

    @Override
    public String getMessageType()
    {
        return "checkIn";
    }

    @Override
    public byte[] getPostData()
    {
        byte[] encrypted = null;
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("DeviceIdentifier", deviceId);
            jsonObject.put("DeviceType", 5);
            jsonObject.put("DeviceType", 5);
            jsonObject.put("AuthenticationGroup", authenticationGroup);

            String data = jsonObject.toString();
            // The JSON text is turned into bytes with the platform default charset; if building
            // the JSON throws, the method returns null instead.
            encrypted = data.getBytes();
        }
        catch (JSONException e)
        {
            Logger.e("Error building JSON message payload.", e);
        }

        return encrypted;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        ServerAddress address = serverInfo.getServerAddress();
        // The path is set on the address object returned by serverInfo before that same object is
        // returned.
        address.setPath("/deviceservices/awmdmsdk/v3/shareddevice/checkin");
        return address;
    }

    protected SharedDeviceCheckinMessage()
    {
        super(null, null, null);
    }
}
