package com.lanrilor.workspace.enrollment;

/**
 * Posts the base request to the "validatedevicerestrictions" step.
 * Reply: {"Header":{"SessionId":s,"Mode":0},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n, ...step data}} as read by parseResponse.
 */
public class ValidateDeviceRestrictionsMessage extends BaseEnrollmentMessage
{
    public ValidateDeviceRestrictionsMessage(String enrollUrl, String sessionId)
    {
        super(joinPath(enrollUrl, "validatedevicerestrictions"));
        this.sessionId = sessionId;
    }

    @Override
    public byte[] getPostData()
    {
        return buildBaseRequest().toString().getBytes();
    }
}
