package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enrollment of EnrollmentSendThread, posted to enrollUrl itself: the base request plus GroupId,
 * then, with no group identifier, the acknowledgement (the base request alone). The reply body is
 * read as text through getResponseString.
 */
public class EnrollmentMessage extends BaseEnrollmentMessage
{
    private final String groupIdentifier;

    /** The acknowledgement. */
    public EnrollmentMessage(String enrollUrl)
    {
        this(enrollUrl, null);
    }

    public EnrollmentMessage(String enrollUrl, String groupIdentifier)
    {
        super(enrollUrl);
        this.groupIdentifier = groupIdentifier;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            if (groupIdentifier != null)
            {
                request.put("GroupId", groupIdentifier);
            }
            payload = request.toString().getBytes();
        }
        catch (JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.", e);
        }
        // Null when building the JSON failed.
        return payload;
    }

    /** The reply body as text, or null when no body came. */
    public String getResponseString()
    {
        byte[] data = getServerResponse();
        return (data == null) ? null : new String(data);
    }
}
