/*
 * Sends a GET to the authentication endpoint carrying the activation code, device and bundle
 * identifiers as headers, and works out the login type from the HTTP status. A 401 gives 4, a 200
 * gives 2 and anything else gives -1. A successful body is parsed for RedirectUrl. On 401 the
 * error stream is passed to translateServerResponse after the base handling.
 */
package com.lanrilor.auth.saml;

import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTypeCheckMessage extends HttpGetMessage
{

    /**
     * Protected so that LoginTypeCheckMessageV2 can fill them from its own parsing.
     */
    protected String redirectUrl;
    protected boolean authenticated;
    private String serverUrl;
    private String activationCode;
    private String udid;
    private String bundleId;

    public LoginTypeCheckMessage(String serverUrl, String activationCode, String udid, String bundleId)
    {
        super("");
        this.serverUrl = serverUrl;
        this.activationCode = activationCode;
        this.udid = udid;
        this.bundleId = bundleId;
    }

    /**
     * getString throws when "RedirectUrl" is missing; the exception is caught and logged, leaving
     * redirectUrl at its previous value. The body is decoded with the platform default charset.
     */
    private void parseResponse(byte[] response)
    {
        try
        {
            JSONObject loginResultObject = new JSONObject(new String(response));
            redirectUrl = loginResultObject.getString("RedirectUrl");
        }
        catch(JSONException e)
        {
            Logger.e("LoginTypeCheckMsgV1", "Json exception while parsing login type check message response", e);
        }

    }

    /**
     * Combined with the server URL in getServerAddress; V2 replaces only this path.
     */
    protected String getEndpointPath()
    {
        return "/deviceservices/AuthenticationEndpoint.aws";
    }

    public String getRedirectUrl()
    {
        return redirectUrl;
    }

    public boolean isAuthenticated()
    {
        return authenticated;
    }

    public int getLoginType()
    {
        int authenticationType = -1;
        // This depends only on the status code, so before any response it returns -1.
        if(getResponseStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            authenticationType = 4;
        }
        else if(getResponseStatusCode() == HttpURLConnection.HTTP_OK)
        {
            authenticationType = 2;
        }

        return authenticationType;
    }

    @Override
    protected Map<String, String> getCustomHttpHeaders()
    {
        // bundleId is reused for three headers. The RedirectUrl value is the same scheme prefix
        // that SamlFragment intercepts in its WebView.
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("ActivationCode", activationCode);
        headers.put("Udid", udid);
        headers.put("DeviceType", "5");
        headers.put("BundleId", bundleId);
        headers.put("RequestingApp", bundleId);
        headers.put("AuthenticationGroup", bundleId);
        headers.put("AuthenticationType", "1");
        headers.put("RedirectUrl", "lanrilor://enroll?");
        return headers;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        if(!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://"))
        {
            serverUrl = "https://" + serverUrl;
        }
        ServerAddress serverAddress = ServerAddress.create(serverUrl, true);
        serverAddress.setPath(getEndpointPath());
        return serverAddress;
    }

    @Override
    protected void handleUnauthorizedResponse(HttpURLConnection connection)
    {
        super.handleUnauthorizedResponse(connection);
        try
        {
            translateServerResponse(connection.getErrorStream());
        }
        catch (IOException e)
        {
            Logger.e("LoginTypeCheckMsgV1", "IOException while parsing UnauthorizedResponse", e);
        }
    }

    @Override
    public void onResponse(byte[] response)
    {
        // Set before parsing, so it stays true even when the body is not valid JSON.
        authenticated = true;
        parseResponse(response);
    }
}
