/*
 * Enrollment request posted to the base URL plus /checkifdirectoryuserexists, carrying the common
 * request plus a Username field.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckIfDirectoryUserExistsMessage extends BaseEnrollmentMessage
{
    private String username = "";

    public CheckIfDirectoryUserExistsMessage(String baseUrl, String sessionId, String username)
    {
        super(joinPath(baseUrl, "checkifdirectoryuserexists"));
        this.sessionId = sessionId;
        this.username = (username == null) ? "" : username;
    }

    /**
     * Encodes with the platform default charset; the payload is null if a JSONException is caught,
     * and a null username is sent as an empty string.
     */
    @Override
    public byte[] getPostData()
    {
        JSONObject request = null;
        byte[] payload = null;

        try
        {
            request = buildBaseRequest();
            request.put("Username", username);
            payload = request.toString().getBytes();
        }
        catch (JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.",e);
        }

        return payload;
    }
}
