/*
 * Finds server details from a user's email address. The domain is cut out locally and sent in a
 * lookup message, and a usable reply becomes a success result (code 46) holding the server URL's
 * host plus the reply's second value. An invalid address fails with code 45 before any network
 * check, no connectivity gives code 1, and an empty reply or malformed URL gives code 42.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.core.AppResources.ComplianceErrorCodes;
import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.login.net.GetServerUrlGroupIdByEmailMessage;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.net.MalformedURLException;
import java.net.URL;

public class EmailAutoDiscoverTask extends BaseTask
{
    private String email;

    public EmailAutoDiscoverTask(Context context, String userEmailAddress)
    {
        super(context);
        this.email = userEmailAddress;
    }

    // Returns the domain of a well-formed address, or null
    private String extractDomain(String userAccountName)
    {
        String domain = null;
        int userAccountNameLength = userAccountName.length();
        int firstAtSign = userAccountName.indexOf('@');
        int lastAtSign = userAccountName.lastIndexOf('@');
        int firstDot = userAccountName.indexOf('.', lastAtSign + 1);
        int lastDot = userAccountName.lastIndexOf('.');

        if (firstAtSign > 0) {
            if ((firstAtSign == lastAtSign)
                    && (lastAtSign + 1 < firstDot)
                    && (firstDot <= lastDot)
                    && (lastDot < userAccountNameLength - 1)) {
                String[] parts = userAccountName.split("@");
                domain = parts[parts.length - 1].trim();
            }
        }
        return domain;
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
        String domain = extractDomain(email);
        if(TextUtils.isEmpty(domain))
        {
            Logger.debug("EmailAutoDiscoverServerTask", "Invalid email address, fail to get the domain.");
            setResult(false, 45, context.getString(ComplianceErrorCodes.invalid_email_address));
            return result;
        }
        if (!NetworkUtility.isNetworkConnected(context))
        {
            Logger.debug("EmailAutoDiscoverServerTask", "No internet connectivity");
            result.setSuccess(false);
            result.setPayload(context.getString(ComplianceErrorCodes.no_internet_connection));
            result.setResultCode(1);
            return result;
        }
        GetServerUrlGroupIdByEmailMessage message =
                new GetServerUrlGroupIdByEmailMessage("", domain, context);
        try
        {
            message.send();
            Pair<String, String> connectionDetails = message.getResult();
            if (connectionDetails != null && !TextUtils.isEmpty(connectionDetails.first)
                && !TextUtils.isEmpty(connectionDetails.second)) {
                // Only the host of the returned URL is kept, so any scheme, port or path in it is
                // dropped.
                URL url = new URL(connectionDetails.first);
                setResult(true, 46, new Pair<>( url.getHost(), connectionDetails.second));
                return result;
            }
        }
        catch (MalformedURLException e)
        {
            Logger.error("EmailAutoDiscoverServerTask", e.toString());
        }
        setResult(false, 42, context.getString(ComplianceErrorCodes.server_details_not_found));
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.airwtach.core.login.ACTION_GET_SERVER_DETAILS";//NOPMD
    }
}
