package com.lanrilor.shareddevice;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.net.BaseStagingMessage;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the shared device check-out status of this device.
 */
class SharedDeviceCheckOutStatusMessage extends BaseStagingMessage
{
    SharedDeviceCheckOutStatusMessage(String userAgent, String deviceUid, DeviceConfig config)
    {
        super(userAgent, deviceUid, config);
    }

    @Override
    public String getStagingResourceId()
    {
        return "checkoutstatus";
    }

    @Override
    public byte[] getPostData()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put(deviceIdentifierKey, deviceId);
            jsonObject.put(deviceTypeKey, 5);
        }
        catch (JSONException e)
        {
            Logger.error("Error building JSON message payload.", e);
        }
        return jsonObject.toString().getBytes();
    }

    /**
     * The reply as JSON text, or an empty object when none was parsed.
     */
    public String getCheckOutStatus()
    {
        return response == null ? new JSONObject().toString() : response.toString();
    }

    /**
     * Logs the status the server reported.
     */
    public void processResponse()
    {
        if (response != null)
        {
            Logger.debug("SharedDeviceCheckOutStatusMessage: status " + response.optString(statusKey));
        }
    }
}
