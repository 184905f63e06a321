/*
 * Sends the authentication token and captcha answer that the user entered to the token-validation
 * step. The constructor fixes the endpoint and session. getPostData adds both values to the
 * parent's base request.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the base request plus AuthenticationToken and CaptchaValue to the "validateauthenticationtoken" step.
 * Reply: {"Header":{"SessionId":s,"Mode":0},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n, ...step data}} as read by parseResponse.
 */
public class ValidateAuthenticationTokenMessage extends BaseEnrollmentMessage
{
    private final String authenticationToken;
    private final String captchaValue;

    public ValidateAuthenticationTokenMessage(String enrollUrl, String sessionId, String authenticationToken, String captcha)
    {
        super(joinPath(enrollUrl, "validateauthenticationtoken"));
        this.sessionId = sessionId;
        // Null values become empty strings, so both keys are always in the body, and CaptchaValue
        // is "" when no captcha was shown.
        this.authenticationToken = (authenticationToken == null) ? "" : authenticationToken;
        this.captchaValue = (captcha == null) ? "" : captcha;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            request.put("AuthenticationToken", authenticationToken);
            request.put("CaptchaValue", captchaValue);
            // getBytes encodes with the platform's default charset.
            payload = request.toString().getBytes();
        }
        catch (JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.", e);
        }
        // Null when building the JSON failed.
        return payload;
    }
}
