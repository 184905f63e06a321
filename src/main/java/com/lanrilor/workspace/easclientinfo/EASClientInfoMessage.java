/*
 * Reports a mail client's identifier to the device-services server as an HTTP POST whose data
 * travel in the query string. getServerAddress builds the URL from the stored client name and id
 * plus the device UID, the body is empty, and onResponse only logs a non-200 status.
 */
package com.lanrilor.workspace.easclientinfo;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

public class EASClientInfoMessage extends HttpPostMessage
{
    private String clientName = "";
    private String clientId = "";

    public EASClientInfoMessage(String easClientName, String easClientID)
    {
        super(WorkspaceApp.getUserAgent());
        this.clientName = easClientName;
        this.clientId = easClientID;
    }

    @Override
    public void onResponse(byte[] data)
    {
        ArgumentChecks.checkNotNull(data);
        int responseStatusCode = getResponseStatusCode();
        if (responseStatusCode != 200)
        {
            Logger.info(String.format("EASClientInfoMessage Sending failed. HTTP Response Status Code: %s.", responseStatusCode));
        }
    }

    @Override
    public ServerAddress getServerAddress()
    {

        // Takes the configured server address and replaces its path with the endpoint plus three
        // query parameters filled in order: identifier, client name, device UID.
        ServerAddress address = WorkspacePreferences.getInstance().getServerAddress();
        String urlParams = "DeviceServices/Android/MegEasIdentifierEndpoint.aspx?" +
                "EASIdentifier=%s&MailClientName=%s&UDID=%s";
        address.setPath(String.format(urlParams, clientId, clientName, LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext())));
        return address;
    }

    @Override
    public byte[] getPostData()
    {
        return new byte[0];
    }


    @Override
    public String getContentType()
    {
        return "text/xml";
    }
}
