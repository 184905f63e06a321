/*
 * Requests one app's HMAC token for this device from the console and reports it through the task's
 * TaskResult. execute checks connectivity first. It then builds a one-off GET message whose
 * address points at the hmac endpoint for the device and the target app, signs it with an HMAC
 * header made from the signing app's key and id, and sends it. The response callback parses the
 * token into a local holder. The outcome depends only on whether that holder ends up non-empty.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.AppResources.ComplianceErrorCodes;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;

/**
 * Fetches from the console the HMAC token of one app (the target) for this device, signing the
 * request with the HMAC key another app already holds. Reply: {"HmacToken":"..."}. Success code
 * 61 with the token as payload; failure code 1 without network, 62 otherwise.
 */
public class ValidateMasterHmacTask extends BaseTask
{
    private final String LOG_TAG = "Login: ValidateMasterHmacTask: ";
    private final String serverUrl;
    private final String deviceUid;
    private final String targetAppId;
    private final String hmacKey;
    private final String signingAppId;

    public ValidateMasterHmacTask(Context context, String serverUrl, String deviceUid, String targetAppId,
                                  String hmacKey, String signingAppId)
    {
        super(context);
        this.serverUrl = serverUrl;
        this.deviceUid = deviceUid;
        this.targetAppId = targetAppId;
        this.hmacKey = hmacKey;
        this.signingAppId = signingAppId;
    }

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
            setResult(false, 1, context.getString(ComplianceErrorCodes.no_internet_connection));
            return result;
        }

        // A one-element array lets the anonymous message write the token back, since it can only
        // capture effectively final locals. The slot stays null if no response arrives or parsing
        // fails.
        final String[] token = new String[1];
        HttpGetMessage message = new HttpGetMessage("")
        {
            @Override
            public ServerAddress getServerAddress()
            {
                ServerAddress serverAddress = ServerAddress.create(serverUrl, true);
                serverAddress.appendPath(String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%s/appid/%s/hmac",
                        deviceUid, targetAppId));
                return serverAddress;
            }

            @Override
            public void onResponse(byte[] data)
            {
                try
                {
                    // optString returns an empty string when HmacToken is absent. The emptiness
                    // check below treats that the same as a parse error.
                    token[0] = new JSONObject(new String(data)).optString("HmacToken");
                }
                catch (JSONException e)
                {
                    Logger.error(LOG_TAG, "Error parsing the HMAC response.", e);
                }
            }
        };
        // The header uses hmacKey with signingAppId as its group id, so the request is signed with
        // the signing app's credentials rather than the target app's.
        message.setHMACHeader(new HMACHeader.Builder().withKey(hmacKey).withGroupId(signingAppId).withDeviceUid(deviceUid).build());
        try
        {
            message.send();
        }
        catch (MalformedURLException e)
        {
            Logger.error(LOG_TAG + ": Malformed server url ", e);
        }

        // A null or empty token maps to failure code 62. This covers no reply, a malformed URL
        // that stopped the send, and a reply without HmacToken.
        if (TextUtils.isEmpty(token[0]))
        {
            setResult(false, 62, context.getString(ComplianceErrorCodes.server_communication_failed));
        }
        else
        {
            setResult(true, 61, token[0]);
        }
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.lanrilor.core.login.ACTION_FETCH_HMAC";
    }
}
