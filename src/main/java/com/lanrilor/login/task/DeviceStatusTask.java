/*
 * Runs one device status request and maps the reply onto the shared task result. With no network
 * it stops before sending anything. Otherwise it sends an anonymous GET whose onResponse stores
 * the parsed JSON in a one-slot array. The result code is then chosen by two tests: whether that
 * slot was filled, and whether it holds a non-empty Token. setResult writes the success flag, code
 * and payload together, so every path sets all three.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.AppResources.ComplianceErrorCodes;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;

/**
 * Asks the console for the status of this device in the group. Reply:
 * {"EnrollmentStatus":"...","Token":"..."}. Success code 4 with the token as payload when the
 * console issued one, else code 3 with the status; failure code 1 without network, 36 otherwise.
 */
public class DeviceStatusTask extends BaseTask
{
    private final String LOG_TAG = "Login: DeviceStatusTask: ";
    private final String serverUrl;
    private final String groupId;
    private final String deviceUid;
    private final String appId;

    public DeviceStatusTask(Context context, String serverUrl, String groupId, String deviceUid, String appId)
    {
        super(context);
        this.serverUrl = serverUrl;
        this.groupId = groupId;
        this.deviceUid = deviceUid;
        this.appId = appId;
    }

    /**
     * Writes into the result object held by BaseTask, which execute returns on every path.
     */
    private void setResult(boolean isSuccess, int resultCode, Object payload)
    {
        result.setSuccess(isSuccess);
        result.setResultCode(resultCode);
        result.setPayload(payload);
    }

    @Override
    public TaskResult execute()
    {
        if (!NetworkUtility.isNetworkConnected(context))
        {
            Logger.debug(LOG_TAG, "No internet connectivity");
            // The payload here is a localized message string, unlike the token or status on the
            // success paths.
            setResult(false, 1, context.getString(ComplianceErrorCodes.no_internet_connection));
            return result;
        }

        // A one-element array lets the anonymous class hand the parsed reply back to this method,
        // because a captured local must be effectively final but its element can still change.
        final JSONObject[] reply = new JSONObject[1];
        HttpGetMessage message = new HttpGetMessage("")
        {
            @Override
            public ServerAddress getServerAddress()
            {
                ServerAddress serverAddress = ServerAddress.create(serverUrl, true);
                // For example, uid abc, app x and group g give /uid/abc/status?appid=x&groupid=g.
                serverAddress.appendPath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%s/status?appid=%s&groupid=%s",
                        deviceUid, appId, groupId));
                return serverAddress;
            }

            @Override
            public void onResponse(byte[] data)
            {
                try
                {
                    reply[0] = new JSONObject(new String(data));
                }
                catch (JSONException e)
                {
                    // A parse failure leaves reply[0] null, which leads to code 36 below.
                    Logger.error(LOG_TAG, "Error parsing the device status response.", e);
                }
            }
        };
        try
        {
            message.send();
        }
        catch (MalformedURLException e)
        {
            // The malformed URL is only logged; reply[0] stays null, so this case also ends as
            // code 36.
            Logger.error(LOG_TAG + ": Malformed server url ", e);
        }

        // A null slot covers an unparseable reply, a malformed URL and a reply that never reached
        // onResponse.
        if (reply[0] == null)
        {
            setResult(false, 36, context.getString(ComplianceErrorCodes.server_communication_failed));
        }
        else if (!TextUtils.isEmpty(reply[0].optString("Token")))
        {
            // The token wins: a reply that has both fields gives code 4 and leaves out the status.
            // optString returns an empty string for a missing key, so a reply without Token goes
            // on to code 3.
            setResult(true, 4, reply[0].optString("Token"));
        }
        else
        {
            // Still a success when EnrollmentStatus is missing; the payload is then an empty
            // string.
            setResult(true, 3, reply[0].optString("EnrollmentStatus"));
        }
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.lanrilor.core.login.ACTION_DEVICE_STATUS";
    }
}
