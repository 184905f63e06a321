package com.lanrilor.shareddevice;

import android.content.Context;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.util.Logger;

import java.net.MalformedURLException;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Fetches the shared device status from the LanriLor server.
 */
public class SharedDeviceStatus
{
    /**
     * Static, so at most one status fetch runs at a time across all threads and callers.
     */
    private static ReentrantLock statusLock = new ReentrantLock();

    /**
     * Fetches the shared device check-out status from the server.
     *
     * @return JSON object holding the status under "checkOutStatus", or null on error.
     */
    public static JSONObject getSharedDeviceStatus(DeviceConfig config, Context context, String appGroupId)
    {
        try
        {
            statusLock.lock();
            JSONObject json = new JSONObject();

            json.put("checkOutStatus", fetchCheckOutStatus(config, context, appGroupId));
            return json;
        }
        catch (Exception e)
        {
            Logger.debug("getSharedDeviceStatus Exception : " + e);
            return null;
        }
        finally
        {
            statusLock.unlock();
        }
    }

    /**
     * Sends a SharedDeviceCheckOutStatusMessage to the server and returns the check-out status
     * JSON, or an empty JSON object if it could not be fetched.
     */
    private static String fetchCheckOutStatus(DeviceConfig config, Context context, String appGroupId)
    {
        // Default returned when the request fails or the server answers with anything but 200.
        String chechOutStatusJson = new JSONObject().toString();

        String deviceUID = LanriLorDevice.getAwDeviceUid(context);
        SharedDeviceCheckOutStatusMessage statusMessage = new SharedDeviceCheckOutStatusMessage(appGroupId, deviceUID, config);
        try
        {
            statusMessage.send();
            // Only a 200 response replaces the empty-object default. The status string is read
            // before processResponse runs.
            if (statusMessage.getResponseStatusCode() == 200)
            {
                chechOutStatusJson = statusMessage.getCheckOutStatus();
                statusMessage.processResponse();
            }

        }
        catch (MalformedURLException e)
        {
            Logger.e("Exception", e);
        }

        return chechOutStatusJson;

    }


}
