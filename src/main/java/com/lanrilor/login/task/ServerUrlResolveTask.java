package com.lanrilor.login.task;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.task.BaseTask;
import com.lanrilor.core.task.TaskResult;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.net.MalformedURLException;

/**
 * Turns the server entered by the user into a URL (https:// is added when no scheme is given) and
 * checks that a server answers there. The payload is always that URL as a string ("" when the
 * entry is empty or there is no network): success code 39 when the server answered, failure
 * code 40 when it did not, 1 without network.
 */
public class ServerUrlResolveTask extends BaseTask
{
    private final String LOG_TAG = "Login: ServerUrlResolveTask: ";
    private final String serverEntry;

    public ServerUrlResolveTask(Context context, String serverEntry)
    {
        super(context);
        this.serverEntry = serverEntry;
    }

    private void setResult(boolean isSuccess, int resultCode, Object payload)
    {
        result.setSuccess(isSuccess);
        result.setResultCode(resultCode);
        result.setPayload(payload);
    }

    private static String toUrl(String entry)
    {
        String url = entry == null ? "" : entry.trim();
        if (!TextUtils.isEmpty(url) && !url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
        {
            url = "https://" + url;
        }
        return url;
    }

    @Override
    public TaskResult execute()
    {
        if (!NetworkUtility.isNetworkConnected(context))
        {
            Logger.debug(LOG_TAG, "No internet connectivity");
            setResult(false, 1, "");
            return result;
        }

        final String url = toUrl(serverEntry);
        if (TextUtils.isEmpty(url))
        {
            setResult(false, 40, url);
            return result;
        }

        HttpGetMessage probe = new HttpGetMessage("")
        {
            @Override
            public ServerAddress getServerAddress()
            {
                return ServerAddress.create(url, false);
            }
        };
        try
        {
            probe.send();
        }
        catch (MalformedURLException | IllegalArgumentException e)
        {
            Logger.error(LOG_TAG + ": Malformed server url ", e);
            setResult(false, 40, "");
            return result;
        }

        int status = probe.getResponseStatusCode();
        boolean answered = status >= 200 && status < 500;
        Logger.debug(LOG_TAG, "Server probe status " + status);
        setResult(answered, answered ? 39 : 40, url);
        return result;
    }

    @Override
    public String getTaskName()
    {
        return "com.lanrilor.core.login.ACTION_RESOLVE_SERVER_URL";
    }
}
