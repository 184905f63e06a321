/*
 * A GET message that informs the server about unenrollment. The target address comes from the
 * unenroll config in WorkspacePreferences, the HMAC header given to the constructor is attached on
 * each send, and the response body is ignored.
 */
package com.lanrilor.workspace.settings;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import java.net.MalformedURLException;

/**
 * Http GET message informing the server about the unenrollment
 */
public class UnenrollInformMessage extends HttpGetMessage
{

    /**
     * The preferences instance is fetched once, when the message is created; getServerAddress
     * reads the unenroll config from it on each call.
     */
    private WorkspacePreferences preferences = WorkspacePreferences.getInstance();
    private HMACHeader hmacHeader;

    /**
     * The context parameter is not stored; only the user agent and the header are kept.
     */
    public UnenrollInformMessage(final Context context, HMACHeader header)
    {
        super(WorkspaceApp.getUserAgent());
        this.hmacHeader = header;
    }

    @Override
    public void onResponse(final byte[] response)
    {
        // the response is not processed
    }

    @Override
    public String getContentType()
    {
        return "application/json";
    }

    @Override
    public ServerAddress getServerAddress()
    {
        return preferences.getUnenrollConfig();
    }

    @Override
    public void send()
    {
        try
        {
            // The header is set just before the parent send, so every call signs with the header
            // given to the constructor; a MalformedURLException from either call is logged at
            // debug level and not rethrown.
            setHMACHeader(hmacHeader);
            super.send();
        }
        catch (MalformedURLException exception)
        {
            Logger.debug("Exception in sending un-enroll inform message");
        }
    }
}
