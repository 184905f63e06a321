/*
 * Common base for enrollment HTTP POST messages that exchange JSON with the server. Subclasses
 * build their body by starting from buildBaseRequest, which fills a Header with protocol,
 * language, mode and session and a Device block, and then adding their own fields. The transport
 * delivers the reply to onResponse, which only stores it as a JSONObject. parseResponse must be
 * called afterwards to copy the Header, Status and NextStep values into the fields the getters
 * read. Session id and mode learned from one reply can be carried into the next request through
 * the setters.
 */
package com.lanrilor.workspace.enrollment;

import android.os.Build;
import android.util.Base64;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.LanriLorEnum;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.enrollment.EnrollmentEnums.EnrollmentMode;
import com.lanrilor.workspace.enrollment.EnrollmentEnums.EnrollmentProtocolType;
import com.lanrilor.workspace.enrollment.EnrollmentEnums.EnrollmentRequestType;
import com.lanrilor.workspace.enrollment.EnrollmentEnums.EnrollmentStatus;
import com.lanrilor.workspace.utility.DeviceUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries both request state (url, sessionId, mode, protocolType) and every value parsed from the
 * reply, so the same instance is sent and then queried after parseResponse.
 */
public abstract class BaseEnrollmentMessage extends HttpPostMessage
{
    /**
     * Filled from NextStep.ServiceUrl by parseResponse; stays empty until then, or when the reply
     * lacks the key.
     */
    protected String serviceUrl = "";
    protected String unusedText = "";
    protected String stagingUrl = "";
    /**
     * Sent as Header.SessionId only when non-empty; subclass constructors set it, and
     * parseResponse replaces it with the value in the reply header.
     */
    protected String sessionId = "";
    /**
     * Parsed reply, set by onResponse and read by parseResponse and parsePickList; null until a
     * non-empty body parses as JSON.
     */
    protected JSONObject response;
    // Data from LanriLor Response
    private EnrollmentStatus enrollmentStatus = EnrollmentStatus.FAIL;
    private EnrollmentRequestType requestType = EnrollmentRequestType.UNKNOWN;
    private EnrollmentMode mode = EnrollmentMode.NATIVE;
    private int eulaId = 0;
    private String notification = "";
    private String eulaText = "";
    /**
     * Full endpoint URL fixed by the constructor; getServerAddress builds a new ServerAddress from
     * it on every call.
     */
    private String url = "";
    private boolean promptDeviceAssetNumber = false;
    private boolean enableEmailPrompt = false;
    /**
     * Defaults to true, so the ownership prompt stays on unless a reply sends
     * PromptDeviceOwnership.
     */
    private boolean promptDeviceOwnership = true;
    private int defaultOwnershipId = 0;
    /**
     * Pick lists map a label to its numeric id; they start empty, and parseResponse replaces them
     * whole rather than merging.
     */
    private HashMap<String, Integer> groups = new HashMap<String, Integer>();
    private HashMap<String, Integer> ownerList = new HashMap<String, Integer>();
    private HashMap<String, Integer> securityTypes = new HashMap<String, Integer>();
    private HashMap<String, Integer> messageTypes = new HashMap<String, Integer>();
    private HashMap<String, Integer> ownershipValues = new HashMap<String, Integer>();
    private String blockedMessage = "";
    private String welcomeMessage = "";
    private String welcomeHeader = "";
    private String username = "";
    private String emailUserAccount = "";
    private String emailAddress = "";
    private String deviceAuthenticationToken = "";
    private String userIdentifier = "";
    private String settingsPayload = "";
    private String mdmInstallationMessage = "";
    private String mdmInstallationHeader = "";
    /**
     * Decides the header revision: MDM gives ProtocolRevision 5, any other value gives 2.
     */
    private EnrollmentProtocolType protocolType = EnrollmentProtocolType.BYOD;
    private String captchaValue = "";
    private Boolean captchaRequired = false;
    private String samlUrl = "";

    /**
     * Takes the complete endpoint URL; subclasses build it from a base URL with joinPath.
     */
    protected BaseEnrollmentMessage(String url)
    {
        super(WorkspaceApp.getUserAgent());
        this.url = url;
    }

    @Override
    public ServerAddress getServerAddress()
    {
        return ServerAddress.fromUrl(url, true);
    }

    /**
     * Only stores the reply. The bytes are decoded with the platform default charset. An empty
     * body leaves response as it was, and a JSON syntax error is logged and also leaves it
     * unchanged, so parseResponse then works on the previous reply or on null. Nothing is
     * interpreted until parseResponse runs.
     */
    @Override
    public void onResponse(byte[] data)
    {
        Logger.debug("Json.translate start");

        // Verify we got something to read
        ArgumentChecks.checkNotNull(data);

        // Translate our byte array into a String
        String result = new String(data);

        // Get the result from the server as a JSON Object
        if ("".equals(result) == false)
        {
            Logger.debug("Response received from server, length: " + result.length());
            try
            {
                this.response = new JSONObject(result);
            }
            catch (JSONException e)
            {
                Logger.error("There was an error in parsing the JSON from the response from LanriLor.", e);
            }
        }
        else
        {
            Logger.warn("No response was received from the server.");
        }

        Logger.debug("Json.translate end");
    }

    @Override
    public String getContentType()
    {
        return "application/json";
    }

    /**
     * Sends just the language code except for Chinese, where the country is appended: language zh
     * with country TW gives zh-TW, while fr with country CA gives fr.
     */
    public String getLocale()
    {
        String language = Locale.getDefault().getLanguage();
        if ("zh".equalsIgnoreCase(language))
        {
            language = language + "-" + Locale.getDefault().getCountry();
        }
        return language;
    }

    public String getDeviceId()
    {
        return LanriLorDevice.getAwDeviceUid(WorkspaceApp.getAppContext());
    }

    public EnrollmentStatus getEnrollmentStatus()
    {
        return enrollmentStatus;
    }

    public void setEnrollmentStatus(EnrollmentStatus enrollmentStatus)
    {
        this.enrollmentStatus = enrollmentStatus;
    }

    public EnrollmentRequestType getRequestType()
    {
        return requestType;
    }

    public void setRequestType(EnrollmentRequestType requestType)
    {
        this.requestType = requestType;
    }

    public String getSamlUrl()
    {
        return samlUrl;
    }

    public Boolean isCaptchaRequired()
    {
        return captchaRequired;
    }

    public String getCaptchaValue()
    {
        return captchaValue;
    }

    public EnrollmentMode getMode()
    {
        return mode;
    }

    public void setMode(EnrollmentMode mode)
    {
        this.mode = mode;
    }

    public int getEulaId()
    {
        return eulaId;
    }

    private void setEulaId(int eulaId)
    {
        this.eulaId = eulaId;
    }

    /**
     * These getters return the live maps, so a caller that modifies one changes this message's
     * state.
     */
    public HashMap<String, Integer> getGroups()
    {
        return groups;
    }

    public HashMap<String, Integer> getOwnerList() { return ownerList; }

    public HashMap<String, Integer> getOwnershipValues() { return ownershipValues; }

    public boolean isPromptDeviceAssetNumber() { return promptDeviceAssetNumber; }

    /**
     * Maps a stored null to an empty string, since setNotification accepts null.
     */
    public String getNotification()
    {
        return (notification != null) ? notification : "";
    }

    public void setNotification(String notification)
    {
        this.notification = notification;
    }

    public String getEulaText()
    {
        return eulaText;
    }

    /**
     * Turns null or empty input into an empty string; as the only writer of eulaText, it keeps
     * getEulaText from returning null.
     */
    private void setEulaText(String eulaText)
    {
        if (eulaText == null || eulaText.length() == 0)
        {
            this.eulaText = "";
        }
        else
        {
            this.eulaText = eulaText;
        }
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getServiceUrl()
    {
        return serviceUrl;
    }

    @Deprecated
    public String getStagingUrl()
    {
        return stagingUrl;
    }

    public boolean isEmailPrompt()
    {
        return this.enableEmailPrompt;
    }

    public String getBlockedMessage() { return blockedMessage; }

    public String getWelcomeMessage() { return welcomeMessage; }

    public String getWelcomeHeader() { return welcomeHeader; }

    public String getUsername() { return this.username; }

    public String getEmailUserAccount() { return this.emailUserAccount; }

    public String getEmailAddress() { return this.emailAddress; }

    public HashMap<String, Integer> getSecurityTypes() { return this.securityTypes; }

    public HashMap<String, Integer> getMessageTypes() { return this.messageTypes; }

    public boolean isPromptDeviceOwnership() { return this.promptDeviceOwnership; }

    public int getDefaultOwnershipId() { return this.defaultOwnershipId; }

    public String getDeviceAuthenticationToken() { return this.deviceAuthenticationToken; }

    public String getSettingsPayload() { return this.settingsPayload; }

    public String getUserIdentifier() { return this.userIdentifier; }

    /**
     * Reads NextStep.listName as an object of labels to integer ids; for example, an object with A
     * set to 1 and B set to 2 yields a map holding those two pairs. It returns a new empty map
     * when there is no reply or no such key, or when the value is empty or the text null.
     * Exceptions are logged, not thrown, and entries read before one stay in the map, so a list
     * with one non-numeric value yields only the entries iterated before it.
     */
    private HashMap<String, Integer> parsePickList(String listName)
    {
        HashMap<String, Integer> list = new HashMap<String, Integer>();
        if (this.response != null)
        {
            try
            {
                JSONObject nextstep = this.response.getJSONObject("NextStep");
                if ( (nextstep != null) && (nextstep.has(listName)) )
                {
                    // Skip values that are empty or the string null.
                    String jsonMe = nextstep.getString(listName);
                    // A value that passes this text check but is not a JSON object, such as a
                    // number, makes getJSONObject throw, and the catch below then leaves the map
                    // empty.
                    if ( (jsonMe != null) && (jsonMe.length() != 0) && !jsonMe.equalsIgnoreCase("null") )
                    {
                        JSONObject stepsList = nextstep.getJSONObject(listName);
                        Iterator<?> keyIterator = stepsList.keys();

                        while(keyIterator.hasNext())
                        {
                            String key = (String) keyIterator.next();
                            int value = stepsList.getInt(key);
                            Integer iValue = new Integer(value);
                            list.put(key, iValue);
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                Logger.error("Error parsing pick list from response.",e);
            }
            catch (Exception e)
            {
                Logger.error("Unexpected exception while parsing picklist.",e);
            }
        }

        return list;
    }

    /**
     * Adds exactly one slash between the parts: base a/b and suffix c give a/b/c, while a base of
     * a/b/ gives a/b//c.
     */
    protected static String joinPath(String base, String suffix)
    {
        return base + "/" + suffix;
    }

    /**
     * This connect timeout and the socket timeout below are each 1000 * 60 = 60000 ms.
     */
    @Override
    protected int getConnectionTimeout()
    {
        return (1000 * 60); // milliseconds
    }

    @Override
    protected int getSoTimeout()
    {
        return (1000 * 60); // milliseconds
    }

    /**
     * Returns a new object with Header, Device and SamlCompleteUrl for a subclass to extend with
     * its own fields. If a put throws JSONException, the error is logged and the partly built
     * request is returned. Header and Device are attached only after both are filled, so a failure
     * while filling them leaves the request without either.
     */
    protected JSONObject buildBaseRequest()
    {
        JSONObject request = new JSONObject();
        JSONObject header = null;
        JSONObject device = null;

        try
        {
            header = new JSONObject();
            header.put("ProtocolRevision", (protocolType == EnrollmentProtocolType.MDM) ? 5 : 2);
            header.put("ProtocolType", protocolType.getValue());
            header.put("Language", getLocale());
            header.put("Mode", mode);

            // SessionId is left out, not sent empty, when no session id is held.
            if (sessionId != null && sessionId.length() > 0)
            {
                header.put("SessionId", sessionId);
            }

            device = new JSONObject();
            // Identifier and InternalIdentifier carry the same device UID from getDeviceId, so
            // overriding getDeviceId changes both.
            device.put("Identifier", getDeviceId());
            device.put("Type", 5);
            device.put("Manufacturer", Build.MANUFACTURER);
            device.put("Model", Build.MODEL);
            device.put("Product", Build.PRODUCT);
            device.put("OsVersion", LanriLorDevice.getReleaseVersion());
            device.put("BundleIdentifier", WorkspaceApp.getAppContext().getPackageName());
            device.put("InternalIdentifier", getDeviceId());
            // True whenever the OEM id is anything other than NotDefined.
            device.put("IsEnterprise", LanriLorDevice.getOemId() != LanriLorEnum.OemId.NotDefined);
            device.put("IsCompromised", WorkspaceApp.getAppContext().getAppState().isCompromised());
            String serialNumber = DeviceUtility.getDeviceSerial();
            // A missing serial is sent as an empty string so the key is always present.
            device.put("Serial", (serialNumber != null) ? serialNumber : "");
            device.put("IMEI", LanriLorDevice.getIMEINumber(WorkspaceApp.getAppContext()));

            request.put("Header", header);
            request.put("Device", device);
            request.put("SamlCompleteUrl", "aw://");
            Logger.debug("request built");
        }
        catch (JSONException e)
        {
            Logger.error("There was an error in forming the base JSON request message.", e);
        }

        return request;
    }

    /**
     * Copies the stored reply into fields and returns this; with no stored reply it returns this
     * with nothing changed. org.json's getJSONObject, getString, getInt and getBoolean throw
     * JSONException when a key is missing. So a reply lacking Header, Status, NextStep or any key
     * read without a has check returns null, and fields set before that point keep their new
     * values. Header is read first, then Status, then NextStep.
     */
    public BaseEnrollmentMessage parseResponse()
    {
        try
        {
            if (this.response != null)
            {
                // Parse out the header details
                JSONObject header = this.response.getJSONObject("Header");
                if (header != null)
                {
                    setSessionId(header.getString("SessionId"));
                    // Mode, Code and Type are used as indexes into values(), so a server number of
                    // 0 picks the first constant. A negative number, or one past the last
                    // constant, throws ArrayIndexOutOfBoundsException, which the JSONException
                    // handler does not catch, so it leaves this method.
                    setMode(EnrollmentMode.values()[header.getInt("Mode")]);
                }

                JSONObject status = this.response.getJSONObject("Status");
                if (status != null)
                {
                    setEnrollmentStatus(EnrollmentStatus.values()[status.getInt("Code")]);
                    setNotification(status.getString("Notification"));
                }

                JSONObject next = this.response.getJSONObject("NextStep");
                if (next != null)
                {
                    // The step type picks which type-specific block below runs; the optional keys
                    // after this chain are read for every step type when present.
                    setRequestType(EnrollmentRequestType.values()[next.getInt("Type")]);
                    if (requestType == EnrollmentRequestType.VALIDATE_EULA_ACCEPTANCE)
                    {
                        // A EULA step must carry both EulaId and EulaText; if either is missing,
                        // the parse ends in the catch and returns null.
                        setEulaId(next.getInt("EulaId"));
                        setEulaText(next.getString("EulaText"));
                    }
                    else if (requestType == EnrollmentRequestType.VALIDATE_DEVICE_DETAILS)
                    {
                        // Read without a has check because parsePickList returns an empty map when
                        // the key is absent, so a device-details step always resets the owner
                        // list.
                        this.ownerList = parsePickList ("OwnerList");

                        // Optional flags and ids are overwritten only when their key is present;
                        // otherwise earlier values or the field defaults stay.
                        if (next.has("PromptDeviceOwnership"))
                        {
                            this.promptDeviceOwnership = next.getBoolean("PromptDeviceOwnership");
                        }

                        if (next.has("DefaultDeviceOwnershipId"))
                        {
                            this.defaultOwnershipId = next.getInt("DefaultDeviceOwnershipId");
                        }

                        if (next.has("PromptDeviceAssetNumber"))
                        {
                            this.promptDeviceAssetNumber = next.getBoolean("PromptDeviceAssetNumber");
                        }

                        if (next.has("OwnershipValueList"))
                        {
                            this.ownershipValues = parsePickList("OwnershipValueList");
                        }
                    }
                    else if (requestType == EnrollmentRequestType.VALIDATE_GROUP_IDENTIFIER_SELECTOR)
                    {
                        this.groups = parsePickList("Groups");
                    }

                    // Every optional string from here on follows one rule: it changes only when
                    // the key exists, and a value of the text null becomes an empty string.
                    // ServiceUrl matches null in any letter case, the other keys only in
                    // lowercase.
                    if (next.has("ServiceUrl"))
                    {
                        serviceUrl = next.getString("ServiceUrl");
                        if (serviceUrl == null || "null".equalsIgnoreCase(serviceUrl))
                        {
                            serviceUrl = "";
                        }
                    }

                    if (next.has("StagingUrl"))
                    {
                        stagingUrl = next.getString("StagingUrl");
                        if (stagingUrl == null || "null".equals(stagingUrl))
                        {
                            stagingUrl = "";
                        }
                    }

                    if (next.has("EnrollmentBlockedMessage"))
                    {
                        blockedMessage = next.getString("EnrollmentBlockedMessage");
                        if (blockedMessage == null || "null".equals(blockedMessage))
                        {
                            blockedMessage = "";
                        }
                    }

                    if (next.has("EnableEmailPrompt"))
                    {
                        this.enableEmailPrompt = next.getBoolean("EnableEmailPrompt");
                    }

                    if (next.has("WelcomeMessageHeader"))
                    {
                        welcomeHeader = next.getString("WelcomeMessageHeader");
                        if (welcomeHeader == null || "null".equals(welcomeHeader))
                        {
                            welcomeHeader = "";
                        }
                    }

                    if (next.has("WelcomeMessage"))
                    {
                        welcomeMessage = next.getString("WelcomeMessage");
                        if (welcomeMessage == null || "null".equals(welcomeMessage))
                        {
                            welcomeMessage = "";
                        }
                    }

                    if (next.has("MdmInstallationMessageHeader"))
                    {
                        mdmInstallationHeader = next.getString("MdmInstallationMessageHeader");
                        if (mdmInstallationHeader == null || "null".equals(mdmInstallationHeader))
                        {
                            mdmInstallationHeader = "";
                        }
                    }

                    if (next.has("MdmInstallationMessage"))
                    {
                        mdmInstallationMessage = next.getString("MdmInstallationMessage");
                        if (mdmInstallationMessage == null || "null".equals(mdmInstallationMessage))
                        {
                            mdmInstallationMessage = "";
                        }
                    }

                    if (next.has("Username"))
                    {
                        username = next.getString("Username");
                        if (username == null || "null".equals(username))
                        {
                            username = "";
                        }
                    }

                    if (next.has("EmailUserAccount"))
                    {
                        emailUserAccount = next.getString("EmailUserAccount");
                        if (emailUserAccount == null || "null".equals(emailUserAccount))
                        {
                            emailUserAccount = "";
                        }
                    }

                    if (next.has("EmailAddress"))
                    {
                        emailAddress = next.getString("EmailAddress");
                        if (emailAddress == null || "null".equals(emailAddress))
                        {
                            emailAddress = "";
                        }
                    }

                    // Replaced only when present, unlike OwnerList and Groups, which are reset for
                    // their step type even when the key is absent.
                    if (next.has("SecurityTypeList"))
                    {
                        this.securityTypes = parsePickList("SecurityTypeList");
                    }

                    if (next.has("MessageTypeList"))
                    {
                        this.messageTypes = parsePickList("MessageTypeList");
                    }

                    if (next.has("DeviceAuthenticationToken"))
                    {
                        this.deviceAuthenticationToken = next.getString("DeviceAuthenticationToken");
                        if (this.deviceAuthenticationToken == null || this.deviceAuthenticationToken.equals("null"))
                        {
                            this.deviceAuthenticationToken = "";
                        }
                    }

                    // Arrives Base64 encoded and is stored as the decoded UTF-8 text; bad Base64
                    // is logged and leaves an empty string instead of failing the whole parse.
                    if (next.has("SettingsPayload"))
                    {
                        String payload = next.getString("SettingsPayload");
                        if (payload != null && !payload.equals("null"))
                        {
                            try {
                                byte[] payloadBytes = Base64.decode(payload, Base64.DEFAULT);
                                this.settingsPayload = new String(payloadBytes, "UTF-8");
                            }
                            catch (Exception e) {
                                Logger.error("Exception in getting settings payload", e);
                                this.settingsPayload = "";
                            }
                        }
                        else
                        {
                            this.settingsPayload = "";
                        }
                    }

                    if (next.has("UserIdentifier"))
                    {
                        this.userIdentifier = next.getString("UserIdentifier");
                        if (this.userIdentifier == null || this.userIdentifier.equals("null"))
                        {
                            this.userIdentifier = "";
                        }
                    }

                    if (next.has("CaptchaValue"))
                    {
                        this.captchaValue = next.getString("CaptchaValue");
                        if(this.captchaValue == null || this.captchaValue.equals("null"))
                        {
                            this.captchaValue = "";
                        }
                    }

                    if (next.has("IsCaptchaRequired"))
                    {
                        this.captchaRequired = next.getBoolean("IsCaptchaRequired");
                        if(this.captchaRequired == null || this.captchaRequired.equals("null"))
                        {
                            this.captchaRequired = false;
                        }
                    }

                    if (next.has("InitiateSamlUrl"))
                    {
                        this.samlUrl = next.getString("InitiateSamlUrl");
                        if(this.samlUrl == null || this.samlUrl.equals("null"))
                        {
                            this.samlUrl = "";
                        }
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Logger.error("There was an error in parsing the JSON response from the server.", e);
            return null;
        }

        return this;
    }

    /**
     * Each subclass builds its JSON body, as CheckIfDirectoryUserExistsMessage does by adding its
     * fields to buildBaseRequest.
     */
    @Override
    public abstract byte[] getPostData();
}
