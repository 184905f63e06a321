/*
 * Enrollment request posted to the base URL plus /confirmonbehalfofusername, carrying the common
 * request plus a username and two email fields.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOnBehalfOfUserMessage extends BaseEnrollmentMessage
{
    private String username = "";
    private String emailAccount = "";
    private String emailAddress = "";

    /**
     * Null arguments become empty strings, so each of the three fields is always present in the
     * JSON.
     */
    public ConfirmOnBehalfOfUserMessage(String baseUrl, String sessionId, String username, String emailAccount, String emailAddress)
    {
        super(joinPath(baseUrl, "confirmonbehalfofusername"));
        this.sessionId = sessionId;
        this.username = (username == null) ? "" : username;
        this.emailAccount = (emailAccount == null) ? "" : emailAccount;
        this.emailAddress = (emailAddress == null) ? "" : emailAddress;
    }

    /**
     * The payload is the JSON text in the platform default charset, or null if a JSONException is
     * caught.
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
            request.put("EmailUserAccount", emailAccount);
            request.put("EmailAddress", emailAddress);
            payload = request.toString().getBytes();
        }
        catch (JSONException e)
        {
            Logger.error("Error in building JSON Enrollment payload.",e);
        }

        return payload;
    }
}
