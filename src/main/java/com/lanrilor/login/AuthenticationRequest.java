/*
 * Builds an XML authentication request from stored credentials and device details, posts it to a
 * fixed endpoint path on the given server address, and parses the reply into an
 * AuthenticationResponse. getPostData builds the body into the requestBuilder field, and
 * onPostSend then overwrites that same builder, so clearing only works after a body has been
 * built. The request type decides which credential fields go into the body. getResponse stays null
 * until onResponse sees a non-empty body.
 */
package com.lanrilor.login;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationRequest extends HttpPostMessage
{
    private String responseBody;
    /**
     * Stays null until onResponse receives a non-empty body. Once set it is kept even if parsing
     * fails, and then holds whatever defaults or fields the parser reached.
     */
    private AuthenticationResponse response = null;

    private Credentials endpointConfig;
    private Context context;
    private int requestType;
    private ServerAddress serverAddress;
    /**
     * Kept as a field rather than a local so that clearBuffer can overwrite the characters of the
     * last body built.
     */
    private StringBuilder requestBuilder;
    private String activationCode;
    private final String tag = AuthenticationRequest.class.getSimpleName();

    public AuthenticationRequest(Context context, Credentials config, String serverUrl, int type, ServerAddress serverAddress, String activationCode)
    {
        super(serverUrl);
        this.endpointConfig = config;
        this.context = context;
        requestType = type;
        this.serverAddress = serverAddress;
        this.activationCode = activationCode;

    }

    private String buildRequestXml()
    {
        requestBuilder = new StringBuilder();

        requestBuilder.append("<AWAuthenticationRequest>");
        // Type 2 sends the username, password, activation code and the app's package name. Any
        // other value sends only the password, tagged as an authorization code.
        if(requestType == 2)
        {
            requestBuilder.append("<Username>").append(cdata(this.endpointConfig.getUsername())).append("</Username>");
            requestBuilder.append("<Password>").append(cdata(String.valueOf(this.endpointConfig.getPassword()))).append("</Password>");
            requestBuilder.append("<ActivationCode>").append(cdata(this.activationCode)).append("</ActivationCode>");
            requestBuilder.append("<BundleId>").append(cdata(this.context.getPackageName())).append("</BundleId>");
        }

        else
        {
            requestBuilder.append("<AuthorizationCode>").append(cdata(String.valueOf(this.endpointConfig.getPassword()))).append("</AuthorizationCode>");
        }

        // These trailing elements are common to both request types; the device and authentication
        // type values are fixed strings.
        requestBuilder.append("<Udid>").append(cdata(LanriLorDevice.getAwDeviceUid(context))).append("</Udid>");
        requestBuilder.append("<DeviceType>").append("5").append("</DeviceType>");
        requestBuilder.append("<AuthenticationType>").append("2").append("</AuthenticationType>");
        requestBuilder.append("<AuthenticationGroup>").append(cdata(context.getPackageName())).append("</AuthenticationGroup>");
        requestBuilder.append("</AWAuthenticationRequest>");

        return requestBuilder.toString();
    }

    /**
     * Unlike cdata, this appends the characters unchanged, so a "]]>" inside them is not split.
     */
    public static StringBuffer cdataBuffer(final char[] cdata)
    {
        final StringBuffer wrapped = new StringBuffer("<![CDATA[");
        wrapped.append(cdata).append("]]>");
        return wrapped;
    }

    /**
     * For input "a]]>b" the result is "<![CDATA[a]]]]><![CDATA[>b]]>": one section closes after
     * "]]" and another opens for ">". A null value is appended by StringBuffer as the text "null".
     */
    public static String cdata(final String cdata)
    {
        final StringBuffer  wrapped = new StringBuffer("<![CDATA[");
        // Split any "]]>" in the value so it cannot close the CDATA section early
        wrapped.append(cdata == null ? null : cdata.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
        return wrapped.toString();
    }

    /**
     * Overwrites every character with '\0' in place rather than resetting the length. It needs
     * buildRequestXml to have run first, since it reads the requestBuilder field.
     */
    private void clearBuffer()
    {
        for (int i = 0; i < requestBuilder.length(); i++)
        {
            requestBuilder.setCharAt(i, '\0');
        }
    }

    public AuthenticationResponse getResponse()
    {
        return response;
    }

    @Override
    public String getContentType()
    {
        return "UTF-8";
    }

    @Override
    protected Map<String, String> getCustomHttpHeaders()
    {
        Map<String, String> headers = new HashMap<String, String>(1);
        // The body is XML, but the reply is requested as JSON, which is what
        // AuthenticationResponse parses.
        headers.put("Accept", "application/json");
        return headers;
    }

    @Override
    public byte[] getPostData()
    {
        // Rebuilds the body on each call, replacing the builder that clearBuffer later wipes.
        return buildRequestXml().getBytes();
    }

    @Override
    public ServerAddress getServerAddress()
    {
        // Sets the path on the ServerAddress object passed to the constructor, so the caller's
        // instance is changed too.
        serverAddress.setPath("/deviceservices/AuthenticationEndpoint.aws");
        return serverAddress;
    }

    @Override
    protected void onPostSend()
    {
        //Clear password in memory
        clearBuffer();
    }

    @Override
    public void onResponse(byte[] data)
    {
        ArgumentChecks.checkNotNull(data);
        responseBody = new String(data);
        // An empty body leaves response as it was, which is null on a first call.
        if(!"".equals(responseBody))
        {
            try
            {
                Logger.debug("AuthenticationRequest Response received");
                response = new AuthenticationResponse();
                response.parseResponse(responseBody);
            }
            catch(Exception ioEx)
            {
                Logger.error("Unable to parse server response.",ioEx);
            }
        }
    }
}
