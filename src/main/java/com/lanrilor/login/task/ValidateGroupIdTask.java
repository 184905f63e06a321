/*
 * Checks a group id with the console as a background task and turns the outcome into the shared
 * TaskResult. execute first checks connectivity and returns code 1 without sending anything when
 * offline. Otherwise it sends the message the caller supplied, then reads both the HTTP status and
 * the console's own status code from that message to pick one of three outcomes.
 */
package com.lanrilor.login.task;

import android.content.Context;

import com.lanrilor.core.AppResources.ComplianceErrorCodes;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.ValidateGroupIdMessage;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.net.MalformedURLException;

/**
 * Validates a group id with the console. Success code 37; failure code 30 when certificate
 * pinning refused the server, 38 when the console rejected the group id or could not be asked.
 */
public class ValidateGroupIdTask extends BaseTask
{
    private final String LOG_TAG = "Login: ValidateGroupIdTask: ";
    private final ValidateGroupIdMessage message;

    public ValidateGroupIdTask(Context context, ValidateGroupIdMessage message)
    {
        super(context);
        this.message = message;
    }

    /**
     * Sets success, code and payload together, so every branch reports all three consistently.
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
            setResult(false, 1, context.getString(ComplianceErrorCodes.no_internet_connection));
            return result;
        }

        try
        {
            message.send();
        }
        catch (MalformedURLException e)
        {
            // The status checks below still run after this. Unless the message holds HTTP 200 with
            // status 1, they end in failure 38.
            Logger.error(LOG_TAG + ": There was an exception in group id validation ", e);
        }

        // Pinning is tested first so that a refused certificate gets its own code 30 rather than
        // the general 38. Success needs both HTTP 200 and a console status of 1; for example, HTTP
        // 200 with status 0 still ends in 38.
        if (message.getResponseStatusCode() == HttpGetMessage.AW_SSL_PINNING_ERROR)
        {
            setResult(false, 30, context.getString(ComplianceErrorCodes.cert_pinning_failed));
        }
        else if (message.getResponseStatusCode() == 200 && message.getStatusCode() == 1)
        {
            setResult(true, 37, message.getGroupId());
        }
        else
        {
            setResult(false, 38, context.getString(ComplianceErrorCodes.groupValidationFailed));
        }
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.lanrilor.core.login.ACTION_VALIDATE_GROUP_ID";
    }
}
