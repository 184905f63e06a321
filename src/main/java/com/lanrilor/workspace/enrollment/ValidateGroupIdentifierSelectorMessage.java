package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the base request plus the chosen GroupName and its LocationGroupId (a Groups value) to the "validategroupidentifierselector" step.
 * Reply: {"Header":{"SessionId":s,"Mode":0},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n, ...step data}} as read by parseResponse.
 */
public class ValidateGroupIdentifierSelectorMessage extends BaseEnrollmentMessage
{
    private final String groupName;
    private final int groupId;

    public ValidateGroupIdentifierSelectorMessage(String enrollUrl, String sessionId, String groupName, int groupId)
    {
        super(joinPath(enrollUrl, "validategroupidentifierselector"));
        this.sessionId = sessionId;
        this.groupName = (groupName == null) ? "" : groupName;
        this.groupId = groupId;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            request.put("GroupName", groupName);
            request.put("LocationGroupId", groupId);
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
