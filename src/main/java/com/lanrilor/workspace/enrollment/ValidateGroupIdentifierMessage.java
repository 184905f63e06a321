package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;
import com.lanrilor.workspace.enrollment.EnrollmentEnums.EnrollmentGroupIdSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First native enrollment step: posts the base request plus GroupId, GroupIdSource (ordinal),
 * OemId and CaptchaValue to "validategroupidentifier". sessionId is empty on the first try and
 * the failed reply's session on a captcha retry.
 * Reply: {"Header":{"SessionId":s,"Mode":0 native|1 web},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n,"ServiceUrl":u, ...}} as read by parseResponse, with NextStep.IsCaptchaRequired
 * and CaptchaValue (Base64 image) on failure.
 */
public class ValidateGroupIdentifierMessage extends BaseEnrollmentMessage
{
    private final String groupId;
    private final EnrollmentGroupIdSource groupIdSource;
    private final String oemId;
    private final String captchaValue;

    public ValidateGroupIdentifierMessage(String enrollUrl, String sessionId, String groupId,
            EnrollmentGroupIdSource groupIdSource, String oemId, String captcha)
    {
        super(joinPath(enrollUrl, "validategroupidentifier"));
        this.sessionId = sessionId;
        this.groupId = (groupId == null) ? "" : groupId;
        this.groupIdSource = (groupIdSource == null) ? EnrollmentGroupIdSource.USER : groupIdSource;
        this.oemId = (oemId == null) ? "" : oemId;
        this.captchaValue = (captcha == null) ? "" : captcha;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            request.put("GroupId", groupId);
            request.put("GroupIdSource", groupIdSource.ordinal());
            request.put("OemId", oemId);
            request.put("CaptchaValue", captchaValue);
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
