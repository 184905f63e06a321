/*
 * Builds the body for the on-behalf-of-username step: the base request plus Username, posted to
 * the validateonbehalfofusername path with the session id stored on the inherited field.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidateOnBehalfOfUserMessage extends BaseEnrollmentMessage
{
    
    private String username6;
     

    public ValidateOnBehalfOfUserMessage(String enrollUrl, String sessionId, String username)
    {
        super(BaseEnrollmentMessage.joinPath(enrollUrl, "validateonbehalfofusername"));
        this.sessionId = sessionId;
        this.username6 = username;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject jsonRequest = buildBaseRequest();
            jsonRequest.put("Username", username6);
                      
            // If JSON building fails, the error is logged and the method returns null.
            payload = jsonRequest.toString().getBytes();
        }
        catch(JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.", e);
        }
        
        return payload;
    }


    
}
