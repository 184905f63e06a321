/*
 * Asks the server for the enrollment step that follows SAML login. The body is the base request
 * plus GroupId, posted to the getpostsamlenrollmentstep path with the session id set on the
 * inherited field.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidatePostSamlMessage extends BaseEnrollmentMessage {
    private String groupId;

    public ValidatePostSamlMessage(String enrollUrl, String sessionId, String groupId)
    {
        super(BaseEnrollmentMessage.joinPath(enrollUrl, "getpostsamlenrollmentstep"));
        this.sessionId = sessionId;
        this.groupId = groupId;
    }

    /**
     * A MalformedURLException from the base send is caught and logged at debug level, so callers
     * get no exception for a bad URL and must judge the outcome from the response.
     */
    @Override
    public void send() 
    {
        try
        {   
            super.send();
        }
        catch (MalformedURLException e)
        {
            Logger.debug("Exception while sending saml message");
        }
    }

    @Override
    public byte[] getPostData() 
    {
        byte[] payload = null;
        try
        {
            JSONObject jsonRequest = buildBaseRequest();
            jsonRequest.put("GroupId", this.groupId);
            payload = jsonRequest.toString().getBytes();
        }
        catch(JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.", e);
        }
        
        // Returns null when the JSON could not be built.
        return payload;
    }

}
