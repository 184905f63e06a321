package com.lanrilor.login.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKManager;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;

/**
 * Registers the app through the anchor app: takes the server and group id the device is enrolled
 * with from the anchor app and stores them as this app's connection settings ("host" and
 * "groupId"). Success code 63 with the server as payload; failure code 64 when the device is not
 * enrolled or the anchor app cannot be reached.
 */
public class SsoRegisterTask extends BaseTask
{
    private final String LOG_TAG = "Login: SsoRegisterTask: ";

    public SsoRegisterTask(Context context)
    {
        super(context);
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
        try
        {
            SDKManager manager = SDKManager.init(context);
            String serverName = manager.getServerName();
            String groupId = manager.getGroupId();
            if (manager.isEnrolled() && !TextUtils.isEmpty(serverName) && !TextUtils.isEmpty(groupId))
            {
                SDKContextHolder.getInstance().getSecurePreferences().edit()
                        .putString("host", serverName)
                        .putString("groupId", groupId)
                        .commit();
                setResult(true, 63, serverName);
                return result;
            }
        }
        catch (LanriLorSDKException e)
        {
            Logger.error(LOG_TAG + ": Anchor app registration failed ", e);
        }
        setResult(false, 64, "");
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.lanrilor.core.login.ACTION_SSO_REGISTER";
    }
}
