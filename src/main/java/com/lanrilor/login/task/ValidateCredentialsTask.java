/*
 * Sends one authentication request built from the given credentials, auth type, server URL and
 * group id, then sorts the outcome into the shared task result. The server address is created with
 * the pinned flag, so each task decides on its own whether pinning applies. The branches are
 * tested in order: first the pinning error status, then a missing response, then the response's
 * own authorization result. A malformed URL or a rejected argument ends the same way as a missing
 * response, with code 58.
 */
package com.lanrilor.login.task;

import android.content.Context;

import com.lanrilor.core.AppResources.ComplianceErrorCodes;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.AuthenticationRequest;
import com.lanrilor.login.AuthenticationResponse;
import com.lanrilor.login.Credentials;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.net.MalformedURLException;

/**
 * Checks the user's credentials with the console's authentication endpoint. Success code 59 with
 * the {@link AuthenticationResponse} as payload; on failure the payload is the
 * {@link AuthenticationResponse.AuthStatusCode}, with code 1 (no network), 73 (certificate pinning
 * refused the server), 58 (no answer from the server) or 60 (credentials refused).
 */
public class ValidateCredentialsTask extends BaseTask
{
    private final String LOG_TAG = "Login: ValidateCredentialsTask: ";
    private final Credentials credentials;
    private final int authType;
    private final String serverUrl;
    private final String groupId;
    private final boolean pinned;

    /**
     * @param pinned whether the server's certificate must match the pinned keys
     */
    public ValidateCredentialsTask(Context context, Credentials credentials, int authType, String serverUrl,
                                   String groupId, boolean pinned)
    {
        super(context);
        this.credentials = credentials;
        this.authType = authType;
        this.serverUrl = serverUrl;
        this.groupId = groupId;
        this.pinned = pinned;
    }

    /**
     * Writes into the result object held by BaseTask. The payload type depends on the outcome: a
     * response on success, a status code on failure.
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
            // No network also carries UNKNOWN_ERROR, so only code 1 sets this case apart from
            // codes 58 and 73.
            setResult(false, 1, AuthenticationResponse.AuthStatusCode.UNKNOWN_ERROR);
            return result;
        }

        try
        {
            AuthenticationRequest request = new AuthenticationRequest(context, credentials, "", authType,
                    ServerAddress.create(serverUrl, pinned), groupId);
            request.send();
            AuthenticationResponse response = request.getResponse();
            // Tested before the response, so a pinning refusal is reported as 73 even when it also
            // leaves the response null.
            if (request.getResponseStatusCode() == HttpPostMessage.AW_SSL_PINNING_ERROR)
            {
                setResult(false, 73, AuthenticationResponse.AuthStatusCode.UNKNOWN_ERROR);
            }
            else if (response == null)
            {
                setResult(false, 58, AuthenticationResponse.AuthStatusCode.UNKNOWN_ERROR);
            }
            else if (response.isAuthorized())
            {
                // Only here is the payload the whole AuthenticationResponse, so callers must check
                // the success flag before casting it.
                setResult(true, 59, response);
            }
            else
            {
                // The server's own status code is passed on, so callers can tell why the
                // credentials were refused.
                setResult(false, 60, response.getStatusCode());
            }
        }
        catch (MalformedURLException | IllegalArgumentException e)
        {
            Logger.error(LOG_TAG + ": Malformed server url ", e);
            // Reported as 58, the same as a server that gave no answer, so callers see one code
            // for both.
            setResult(false, 58, AuthenticationResponse.AuthStatusCode.UNKNOWN_ERROR);
        }
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.lanrilor.core.login.ACTION_VALIDATE_CREDENTIALS";
    }
}
