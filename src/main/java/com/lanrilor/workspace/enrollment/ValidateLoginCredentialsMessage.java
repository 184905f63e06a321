/*
 * Builds the JSON body for the login-credentials step, which is posted to the
 * validatelogincredentials path under the enrollment URL. The constructor stores the session id on
 * the inherited field and turns a null email account, email address or captcha into an empty
 * string. getPostData adds these and the username and password to the base request.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateLoginCredentialsMessage extends BaseEnrollmentMessage
{
    
    private String username5;
    private String password;
    private String emailUserAccount2;
    private String emailAddress4;
    private String captchaValue4;
            
    /**
     * Username and password are not defaulted; a null there is passed to put unchanged.
     */
    public ValidateLoginCredentialsMessage(String enrollUrl, String sessionId, String username, String password, String emailUserAccount, String emailAddress, String captcha)
    {
        super(BaseEnrollmentMessage.joinPath(enrollUrl, "validatelogincredentials"));
        this.sessionId = sessionId;
        this.username5 = username;
        this.password = password;
        
        if (emailUserAccount == null)
        {
            emailUserAccount = "";
        }
        this.emailUserAccount2 = emailUserAccount;
        
        if (emailAddress == null)
        {
            emailAddress = "";
        }
        this.emailAddress4 = emailAddress;
        if (captcha == null)
        {
            captcha = "";
        }
        captchaValue4 = captcha;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject jsonRequest = buildBaseRequest();
            jsonRequest.put("Username", this.username5);
            jsonRequest.put("Password", password);
            jsonRequest.put("EmailUserAccount", emailUserAccount2);
            jsonRequest.put("EmailAddress", emailAddress4);
            jsonRequest.put("CaptchaValue", captchaValue4);
            
            // The JSON text is encoded with the platform default charset. If building fails, the
            // error is logged and null is returned.
            payload = jsonRequest.toString().getBytes();
        }
        catch(JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.", e);
        }
        
        return payload;
    }     

    
}
