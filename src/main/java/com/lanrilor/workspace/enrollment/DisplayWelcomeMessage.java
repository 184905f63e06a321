package com.lanrilor.workspace.enrollment;

/**
 * Posts the base request to the "displaywelcomemessage" step once the user has read the welcome message.
 * Reply: {"Header":{"SessionId":s,"Mode":0},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n, ...step data}} as read by parseResponse.
 */
public class DisplayWelcomeMessage extends BaseEnrollmentMessage
{
    public DisplayWelcomeMessage(String enrollUrl, String sessionId)
    {
        super(joinPath(enrollUrl, "displaywelcomemessage"));
        this.sessionId = sessionId;
    }

    @Override
    public byte[] getPostData()
    {
        return buildBaseRequest().toString().getBytes();
    }
}
