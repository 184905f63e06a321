/*
 * Builds the JSON body that creates a new enrollment user. The constructor fixes the step's
 * endpoint and turns every null text into an empty string. getPostData then adds the user's fields
 * on top of the parent's base request.
 */
package com.lanrilor.workspace.enrollment;

import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the base request plus the new user's SecurityType (a SecurityTypeList value), Username,
 * AutoGeneratePassword, Password, ConfirmPassword, EmailUserAccount, EmailAddress and MessageType
 * (a MessageTypeList value) to the "createnewenrollmentuser" step.
 * Reply: {"Header":{"SessionId":s,"Mode":0},"Status":{"Code":1,"Notification":""},
 * "NextStep":{"Type":n, ...step data}} as read by parseResponse.
 */
public class CreateNewEnrollmentUserMessage extends BaseEnrollmentMessage
{
    /**
     * securityType and messageType are sent as the plain ints the caller passes; nothing here
     * checks them against the enums.
     */
    private final int securityType;
    private final String username;
    private final boolean autoGeneratePassword;
    private final String password;
    private final String confirmPassword;
    private final String emailUserAccount;
    private final String emailAddress;
    private final int messageType;

    public CreateNewEnrollmentUserMessage(String enrollUrl, String sessionId, int securityType, String username,
            boolean autoGeneratePassword, String password, String confirmPassword, String emailUserAccount,
            String emailAddress, int messageType)
    {
        // joinPath adds the step name to enrollUrl; sessionId is a parent field and is assigned
        // only after the super call.
        super(joinPath(enrollUrl, "createnewenrollmentuser"));
        this.sessionId = sessionId;
        this.securityType = securityType;
        // Null texts are sent as empty strings.
        this.username = (username == null) ? "" : username;
        // This flag is sent as a JSON boolean, and Password and ConfirmPassword are still sent
        // when it is true.
        this.autoGeneratePassword = autoGeneratePassword;
        this.password = (password == null) ? "" : password;
        this.confirmPassword = (confirmPassword == null) ? "" : confirmPassword;
        this.emailUserAccount = (emailUserAccount == null) ? "" : emailUserAccount;
        this.emailAddress = (emailAddress == null) ? "" : emailAddress;
        this.messageType = messageType;
    }

    @Override
    public byte[] getPostData()
    {
        byte[] payload = null;
        try
        {
            JSONObject request = buildBaseRequest();
            // The user's keys are put after the base request is built, so JSONObject.put replaces
            // any base key with the same name.
            request.put("SecurityType", securityType);
            request.put("Username", username);
            request.put("AutoGeneratePassword", autoGeneratePassword);
            request.put("Password", password);
            request.put("ConfirmPassword", confirmPassword);
            request.put("EmailUserAccount", emailUserAccount);
            request.put("EmailAddress", emailAddress);
            request.put("MessageType", messageType);
            // getBytes encodes with the platform's default charset.
            payload = request.toString().getBytes();
        }
        catch (JSONException e)
        {
            // The exception is logged and not rethrown, so the caller gets null instead of an
            // exception.
            Logger.error("Error in building JSON Enrollment payload.", e);
        }
        // Null when building the JSON failed.
        return payload;
    }
}
