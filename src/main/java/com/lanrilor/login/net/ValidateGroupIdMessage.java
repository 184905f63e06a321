package com.lanrilor.login.net;

import android.text.TextUtils;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group ID validation request message.
 */
public class ValidateGroupIdMessage extends HttpPostMessage
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Logging tag.
     */
    private static final String TAG = "ValidateGroupIdMessage";

    /**
     * Class name.
     */
    private static final String CLASS_NAME = "ValidateGroupIdMessage";

    /**
     * URL path component of the validategroupidentifier API.
     */
    private static final String VALIDATE_GROUP_ID_URL_PATH_COMPONENT = "/deviceservices/enrollment/airwatchenroll.aws/validategroupidentifier";


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Members
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Represents the base url of the request message.
     */
    private String baseUrl;

    /**
     * The int representation of the status result receiving from a server instance.
     */
    private int statusCode = 0;

    /**
     * Represents the JSON response result received from the server.
     */
    private transient JSONObject statusJson;
    /**
     * The group ID to be validated
     */
    private String groupId;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Class constructor.
     *
     * @param baseUrl The base url of the server.
     * @param groupId The group ID which is to be validated with the server
     */
    public ValidateGroupIdMessage(String baseUrl, String groupId)
    {
        // The empty URL is never used for sending; getServerAddress supplies the full validation
        // URL built from baseUrl.
        super("");
        // The field holds base plus path. A base of "X" becomes
        // "X/deviceservices/enrollment/airwatchenroll.aws/validategroupidentifier", and a trailing
        // slash on the base gives a double slash.
        this.baseUrl = buildValidateUrl(baseUrl);
        this.groupId=groupId;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Implementation
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String buildValidateUrl(String baseUrl)
    {
        return baseUrl + VALIDATE_GROUP_ID_URL_PATH_COMPONENT;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Properties accessors.
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Stores the status code if provided in the response. A 0 is the
     * default if it is not set.
     *
     * @param statusCode The status code.
     */
    private void setStatusCode(final int statusCode)
    {
        this.statusCode = statusCode;
    }

    /**
     * The status code representing the success state of the message returning
     * from the server.
     *
     * @return The int status code.
     */
    public int getStatusCode()
    {
        return this.statusCode;
    }

    /**
     * @return The group ID being validated
     */
    public String getGroupId()
    {
        return this.groupId;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Message overrides.
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getContentType()
    {
        return "application/json";
    }

    @Override
    public byte[] getPostData()
    {
        // Stays null when the JSON cannot be built, so callers receive null post data in that
        // case.
        byte[] postData = null;
        JSONObject request = new JSONObject();
        JSONObject header = new JSONObject();
        JSONObject device = new JSONObject();

        try
        {
            // The body has the form {"Header":{}, "Device":{}, "GroupId":...}, and Header and
            // Device are always sent empty.
            request.put("Header", header);
            request.put("Device", device);
            // A null groupId removes the key, so the request then carries no GroupId at all.
            request.put("GroupId",groupId);

            // Encoded with the platform default charset, which is UTF-8 on Android.
            postData = request.toString().getBytes();
        }
        catch (JSONException jsonEx)
        {
            Logger.error(CLASS_NAME + ": There was an error in forming the base JSON request message.", jsonEx);
        }

        return postData;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // HttpPostMessage overrides.
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public ServerAddress getServerAddress()
    {
        return ServerAddress.create(baseUrl, true);
    }

    @Override
    public void onResponse(byte[] responseData)
    {
        Logger.debug(TAG, "Json.translate start");
        // Response data must not be null; it is checked before any decoding.
        ArgumentChecks.checkNotNull(responseData);

        String responseString = new String(responseData);
        if (!TextUtils.isEmpty(responseString))
        {
            Logger.debug(TAG, "response received from server.");
            try
            {
                this.statusJson = new JSONObject(responseString);
            }
            catch (final JSONException jsonEx)
            {
                Logger.error(TAG, "There was an error in parsing the JSON from the response from Examplesoft.", jsonEx);
            }
        }
        else
        {
            Logger.warn(TAG, "No response was received from the server.");
        }

        Logger.debug(TAG, "Json.translate end");

        Logger.debug(TAG, "getStatus and notification end");
        // Without a parsed body, statusCode is left unchanged, which is 0 unless it was set
        // earlier.
        if (this.statusJson == null)
        {
            return;
        }
        try
        {
            // getJSONObject throws when "Status" is missing or is not an object, so that case
            // lands in the catch and the status code stays unchanged.
            JSONObject header = this.statusJson.getJSONObject("Status");
            if (header != null)
            {
                // Expects a body shaped like {"Status":{"Code":n}}; a missing or non-integer Code
                // also ends in the catch.
                setStatusCode(header.getInt("Code"));
            }
        }
        catch (JSONException jsonEx)
        {
            Logger.error(CLASS_NAME + ": There was an error in accessing the data from JSON response message.", jsonEx);
        }
    }

}
