package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the base request plus OemId to the "createmdminstallurl" step.
 * Reply: the common form read by parseResponse, whose NextStep also carries "InstallUrl" (the
 * address that answers {"EnrollUrl":u,"Token":t}) and, optionally, "InstallSettings" (text kept
 * for the install).
 */
public class CreateMdmInstallUrlMessage extends BaseEnrollmentMessage
{
    private final String oemId;

    public CreateMdmInstallUrlMessage(String enrollUrl, String sessionId, String oemId)
    {
        super(joinPath(enrollUrl, "createmdminstallurl"));
        this.sessionId = sessionId;
        this.oemId = (oemId == null) ? "" : oemId;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            request.put("OemId", oemId);
            payload = request.toString().getBytes();
        }
        catch (JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.", e);
        }
        // Null when building the JSON failed.
        return payload;
    }

    /** NextStep.InstallUrl, or "" when the reply has none. */
    public String getInstallUrl()
    {
        return readNextStep("InstallUrl");
    }

    public boolean hasInstallSettings()
    {
        return getInstallSettings().length() > 0;
    }

    /** NextStep.InstallSettings, or "" when the reply has none. */
    public String getInstallSettings()
    {
        return readNextStep("InstallSettings");
    }

    private String readNextStep(String key)
    {
        if (response == null)
        {
            return "";
        }
        JSONObject next = response.optJSONObject("NextStep");
        if (next == null || next.isNull(key))
        {
            return "";
        }
        return next.optString(key, "");
    }
}
