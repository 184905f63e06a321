package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a managed app: posts the base request plus ApplicationUid and PackageName to the
 * "registerapplication" step. The caller sets the HMAC header.
 * Reply: the common form read by parseResponse; on success NextStep.Type is ENROLLMENT_COMPLETE
 * (16) and NextStep.DeviceAuthenticationToken holds the app's registration key.
 */
public class RegisterApplicationMessage extends BaseEnrollmentMessage
{
    private final String appUid;
    private final String packageName;

    public RegisterApplicationMessage(String enrollUrl, String appUid, String packageName)
    {
        super(joinPath(enrollUrl, "registerapplication"));
        this.appUid = appUid;
        this.packageName = packageName;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            request.put("ApplicationUid", appUid);
            request.put("PackageName", packageName);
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
