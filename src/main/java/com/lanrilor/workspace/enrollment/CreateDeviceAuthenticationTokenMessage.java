package com.lanrilor.workspace.enrollment;

/**
 * Posts the base request to the "createdeviceauthenticationtoken" step; the reply may carry NextStep.SettingsPayload (Base64 text).
 * Reply: {"Header":{"SessionId":s,"Mode":0},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n, ...step data}} as read by parseResponse.
 */
public class CreateDeviceAuthenticationTokenMessage extends BaseEnrollmentMessage
{
    public CreateDeviceAuthenticationTokenMessage(String enrollUrl, String sessionId)
    {
        super(joinPath(enrollUrl, "createdeviceauthenticationtoken"));
        this.sessionId = sessionId;
    }

    @Override
    public byte[] getPostData()
    {
        return buildBaseRequest().toString().getBytes();
    }
}
