package com.lanrilor.workspace.enrollment;

import com.lanrilor.net.ServerAddress;
import com.lanrilor.workspace.WorkspacePreferences;

/**
 * Asks the device services host of the settings, after enrollment, for the group code the device
 * was enrolled into: posts the base request to /deviceservices/enrollment/groupcode.
 * Reply: {"GroupCode":"code"}.
 */
public class EnrollmentGroupCodeMessage extends BaseEnrollmentMessage
{
    public EnrollmentGroupCodeMessage()
    {
        // The address comes from the settings (getServerAddress below), not from a URL.
        super("");
    }

    @Override
    public ServerAddress getServerAddress()
    {
        ServerAddress server = WorkspacePreferences.getInstance().getServerAddress();
        server.setPath("/deviceservices/enrollment/groupcode");
        return server;
    }

    @Override
    public byte[] getPostData()
    {
        return buildBaseRequest().toString().getBytes();
    }

    /** Reply's GroupCode, or "" when there is none. */
    public String getGroupCode()
    {
        return (response == null) ? "" : response.optString("GroupCode", "");
    }
}
