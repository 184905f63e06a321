package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the base request plus the accepted EulaId to the "validateeulaacceptance" step.
 * Reply: {"Header":{"SessionId":s,"Mode":0},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n, ...step data}} as read by parseResponse.
 */
public class ValidateEulaAcceptanceMessage extends BaseEnrollmentMessage
{
    private final int eulaId;

    public ValidateEulaAcceptanceMessage(String enrollUrl, String sessionId, int eulaId)
    {
        super(joinPath(enrollUrl, "validateeulaacceptance"));
        this.sessionId = sessionId;
        this.eulaId = eulaId;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            request.put("EulaId", eulaId);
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
