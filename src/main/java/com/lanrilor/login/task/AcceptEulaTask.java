/*
 * Accepts the EULA over the network: after a connectivity check it sends the given message and
 * turns the outcome into the shared task result. Success with code 56 comes only when the message
 * reports acceptance, code 1 means offline, and 57 covers every other outcome.
 */
package com.lanrilor.login.task;

import android.content.Context;

import com.lanrilor.core.AppResources.ComplianceErrorCodes;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.AcceptEulaMessage;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.net.MalformedURLException;

public class AcceptEulaTask extends BaseTask
{
    private final String LOG_TAG = "Login: AcceptEulaTask: ";
    private AcceptEulaMessage message;

    public AcceptEulaTask(Context context, AcceptEulaMessage message)
    {
        super(context);
        this.message = message;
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

        try
        {
            message.send();
            // A reply that does not report acceptance is not treated as an error; it falls through
            // to the same failure code 57 as a malformed URL.
            if (message.isAccepted())
            {
                setResult(true, 56, context.getString(ComplianceErrorCodes.eula_accepted));
                return result;
            }
        }
        catch (MalformedURLException e)
        {
            Logger.error(LOG_TAG + ": There was an exception in fetch eula task ", e);
        }

        setResult(false, 57, context.getString(ComplianceErrorCodes.eula_accept_failed));
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.lanrilor.core.login.ACTION_ACCEPT_EULA";
    }
}
