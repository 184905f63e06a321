/*
 * Sends the same request to a different path, but takes the login type from the JSON body's
 * authenticationType instead of the status code, and treats redirectUrl as optional.
 */
package com.lanrilor.auth.saml;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTypeCheckMessageV2 extends LoginTypeCheckMessage
{

    private String authenticationType;

    public LoginTypeCheckMessageV2(String serverUrl, String activationCode, String udid,
                                   String bundleId)
    {
        super(serverUrl, activationCode, udid, bundleId);
    }

    /**
     * Private, so it does not override the parent's parseResponse; that is why onResponse is
     * declared again here to call this version.
     */
    private void parseResponse(byte[] response)
    {
        try
        {
            JSONObject loginResultObject = new JSONObject(new String(response));
            authenticationType = loginResultObject.optString("authenticationType");
            // Absent key gives null rather than an exception, unlike the parent's getString.
            redirectUrl = loginResultObject.optString("redirectUrl", null);
        }
        catch(JSONException e)
        {
            Logger.e("LoginTypeCheckMsgV2", "Json exception while parsing login type check v2 message response", e);
        }
    }

    @Override
    protected String getEndpointPath()
    {
        return "/deviceservices/authenticationtype";
    }

    @Override
    public int getLoginType()
    {
        // The names are compared case-insensitively: "UnKnown" gives 2, "Saml" 4, "Token" 3, and
        // anything else -1. Before a response, authenticationType is null, equalsIgnoreCase
        // returns false for every name, and the result is -1.
        int activationMode = -1;
        if("UnKnown".equalsIgnoreCase(authenticationType))
        {
            activationMode = 2;
        }
        else if("Saml".equalsIgnoreCase(authenticationType))
        {
            activationMode = 4;
        }
        else if("Token".equalsIgnoreCase(authenticationType))
        {
            activationMode = 3;
        }

        return activationMode;
    }


    @Override
    public void onResponse(byte[] response)
    {
        authenticated = true;
        parseResponse(response);
    }
}
