/*
 * Turns the JSON body returned by the authentication endpoint into a status code, user id, key and
 * flags, and maps status codes to SDK exceptions. parseResponse fills the fields in order and
 * stops at the first missing required key, leaving the rest at their defaults. authorized becomes
 * true only when every required key was read and the status is SUCCESS. The nested enum matches
 * server code strings to constants and falls back to UNKNOWN_ERROR.
 */
package com.lanrilor.login;

import android.text.TextUtils;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationResponse
{
    /**
     * Starts false and is only ever set to true, by a parse that reaches the end with a SUCCESS
     * status.
     */
    private boolean authorized;
    private long userId;
    private String hmacKey = "";
    /**
     * Default reported when the body is not valid JSON or lacks a StatusCode.
     */
    private AuthStatusCode statusCode = AuthStatusCode.UNKNOWN_ERROR;
    private final String statusCodeKey = "StatusCode";
    private final String userIdKey = "UserId";
    private final String hmacKeyKey = "AWHMACKey";
    private final String eulaKey = "IsEulaAcceptanceRequired";
    private final String tokenKey = "AWAuthenticationToken";
    private boolean eulaRequired;

    private final String trueValue = "true";

    public AuthStatusCode getStatusCode()
    {
        return statusCode;
    }

    public void parseResponse(String jsonAuthResponse)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonAuthResponse);
            // The status is stored before the other keys are read. A body like
            // {"StatusCode":"AUTH-0"} without UserId therefore leaves statusCode at SUCCESS while
            // getLong throws and authorized stays false.
            this.statusCode = AuthStatusCode.fromCode(jsonObject.getString(statusCodeKey));
            userId = jsonObject.getLong(userIdKey);
            // Prefers the HMAC key and falls back to the token key. If neither is present,
            // getString throws and the remaining steps are skipped.
            hmacKey = jsonObject.getString(jsonObject.has(hmacKeyKey) ? hmacKeyKey : tokenKey);
            // optBoolean yields false when the key is absent or not a boolean, also accepts the
            // strings "true" and "false", and never throws here.
            eulaRequired = jsonObject.optBoolean(eulaKey);
            if (statusCode == AuthStatusCode.SUCCESS)
            {
               authorized = true;
            }
        }
        catch (JSONException e)
        {
            Logger.error("AuthenticationResponse", "Error parsing json response from authentication endpoint");
        }
    }

    public boolean isAuthorized()
    {
        return authorized;
    }

    public long getUserId()
    {
        return userId;
    }

    public String getHmacKey()
    {
        return hmacKey;
    }

    public static enum AuthStatusCode
    {
        SUCCESS("AUTH-0"),
        INVALID_CREDS("AUTH-1001"),
        ACCOUNT_LOCKED("AUTH-1002"),
        INACTIVE_ACCOUNT("AUTH-1003"),
        NOT_MDM_ENROLLED("AUTH-1004"),
        INVALID_TOKEN("AUTH-1005"),
        DEVICE_NOT_FOUND("AUTH-1006"),
        CONFIGURATION_ERROR("AUTH-1007"),
        UNKNOWN_ERROR("AUTH--1");

        private String code;

        private AuthStatusCode(String codeVal)
        {
            code = codeVal;
        }

        /**
         * Scans all constants and compares exact strings. Null, empty or unmatched codes such as
         * "AUTH-9999" yield UNKNOWN_ERROR.
         */
        public static AuthStatusCode fromCode(String code)
        {
            AuthStatusCode authStatusCode = UNKNOWN_ERROR;

            if(!TextUtils.isEmpty(code))
            {
                for(AuthStatusCode errorCode : AuthStatusCode.values())
                {
                    if(errorCode.getCode().equals(code))
                    {
                        authStatusCode = errorCode;
                        break;
                    }
                }
            }

            return authStatusCode;
        }

        public String getCode()
        {
            return code;
        }

        /**
         * Each failure code maps to its own SDK status, and UNKNOWN_ERROR falls to the default
         * branch. SUCCESS is also wrapped in an exception, carrying the success status. A null
         * argument makes the switch throw NullPointerException.
         */
        public static LanriLorSDKException toSdkException(AuthStatusCode statusCode)
        {
            LanriLorSDKException sdkException;
            switch(statusCode)
            {
                case INVALID_CREDS:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_CREDS);
                    break;
                case ACCOUNT_LOCKED:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_ACCOUNT_LOCKED);
                    break;
                case INACTIVE_ACCOUNT:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_INACTIVE_ACCOUNT);
                    break;
                case NOT_MDM_ENROLLED:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_DEVICE_NOT_MDM_ENROLLED);
                    break;
                case INVALID_TOKEN:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_INVALID_TOKEN);
                    break;
                case DEVICE_NOT_FOUND:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_DEVICE_NOT_FOUND);
                    break;
                case CONFIGURATION_ERROR:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_CONFIGURATION_ERROR);
                    break;
                case SUCCESS:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_RES_SUCCESS);
                    break;
                default:
                    sdkException = new LanriLorSDKException(SDKStatusCode.SDK_AUTH_ENDPOINT_UNKNOWN_ERROR);
            }
            return sdkException;
        }
    }
}
