/*
 * Runs the two given messages in order. The check is always sent first, and the fetch is sent only
 * when the check got a well-formed answer saying acceptance is required. Every other path ends in
 * failure code 55: an invalid check, a fetch with no parsable EULA, or a malformed URL. With no
 * network, code 1 is returned before either message is sent. The messages are passed in, so the
 * task reads their state after send, and the caller's instances keep that state afterwards.
 */
package com.lanrilor.login.task;

import android.content.Context;

import com.lanrilor.core.AppResources.ComplianceErrorCodes;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.CheckEulaMessage;
import com.lanrilor.login.net.FetchEulaMessage;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.net.MalformedURLException;

/**
 * Asks the console whether the EULA still has to be accepted and, if so, fetches it. Success
 * code 54: nothing to accept; success code 53: the payload is the {@link FetchEulaMessage.EulaContent}.
 */
public class EulaCheckTask extends BaseTask
{
    private final String LOG_TAG = "Login: EulaCheckTask: ";
    private final CheckEulaMessage checkMessage;
    private final FetchEulaMessage fetchMessage;

    public EulaCheckTask(Context context, CheckEulaMessage checkMessage, FetchEulaMessage fetchMessage)
    {
        super(context);
        this.checkMessage = checkMessage;
        this.fetchMessage = fetchMessage;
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
            checkMessage.send();
            // Both tests are needed, because an invalid answer also leaves isAcceptanceRequired
            // false and must not pass for an accepted EULA.
            if (checkMessage.isValid() && !checkMessage.isAcceptanceRequired())
            {
                setResult(true, 54, context.getString(ComplianceErrorCodes.eula_accepted));
                return result;
            }
            // A valid answer that reaches this point means acceptance is required, so the EULA
            // text is fetched.
            if (checkMessage.isValid())
            {
                fetchMessage.send();
                // The content stays null when the fetch reply could not be parsed, which falls
                // through to code 55.
                if (fetchMessage.getEulaContent() != null)
                {
                    setResult(true, 53, fetchMessage.getEulaContent());
                    return result;
                }
            }
        }
        catch (MalformedURLException e)
        {
            // After logging, control drops to the failure result below.
            Logger.error(LOG_TAG + ": There was an exception in eula check task ", e);
        }

        // One code, 55, covers an invalid check, a failed fetch and a malformed URL, so callers
        // cannot tell these apart by code.
        setResult(false, 55, context.getString(ComplianceErrorCodes.eulaFetchFailedError));
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.lanrilor.core.login.ACTION_CHECK_EULA";
    }
}
