/*
 * Maps each SDK outcome to an int code and a message, grouped by range. 1 and 0 are success and
 * failure, and -1 to -19 cover service, binding, configuration and certificate errors. -100 to
 * -113 cover context setup, -200 to -207 authentication endpoint answers and -300 to -303 the
 * gateway. fromCode turns a code back into a constant. All 47 codes differ, so a new constant must
 * take a code no other one uses.
 */
package com.lanrilor.sdk;

/**
 * Status codes of the SDK. The anchor service answers with the int codes (1 success, 0 failure,
 * negative values for errors) and with the not-enrolled message in place of a string result.
 */
public enum SDKStatusCode {
    /**
     * The only positive code, so within this enum a positive result alone marks success.
     */
    SDK_RES_SUCCESS(1, "Success"),
    /**
     * 0 is both the fallback of fromCode and the value SdkServiceFactory returns for an int binder
     * call with no delegate method, so an unmatched call and a real failure look the same.
     */
    SDK_RES_FAIL(0, "Failure"),
    SDK_RES_DEVICE_SERVICE_NOT_AVAILABLE(-1, "LanriLorSDKException Device service not available"),
    SDK_RES_METHOD_NOT_AVAILABLE_WITH_ANCHOR_APP(-2, "LanriLorSDKException Method not available with the anchor app"),
    SDK_RES_INVALID_ARGUMENT(-3, "LanriLorSDKException Invalid argument"),
    SDK_RES_UNEXPECTED_EXCEPTION(-4, "LanriLorSDKException Unexpected exception"),
    SDK_RES_DEVICE_NOT_ENROLLED(-5, "LanriLorSDKException Device not enrolled"),
    SDK_RES_DEVICE_INIT_WITHOUT_CONTEXT(-6, "LanriLorSDKException SDK initialized without a context"),
    SDK_SERVICE_EMPTY_RESPONSE(-7, "LanriLorSDKException Empty response from the service"),
    SDK_VERSION_ERROR(-8, "LanriLorSDKException Unable to read the service version"),
    SDK_VERSION_NOT_SUPPORT(-9, "LanriLorSDKException Service version not supported"),
    SDK_BINDING_SERVICE_ERROR(-10, "LanriLorSDKException Unable to bind the service"),
    SDK_FETCH_APP_CONFIG_FAILED(-11, "LanriLorSDKException Unable to fetch the app configuration"),
    SDK_NO_ANCHOR_APP_FAILED(-12, "LanriLorSDKException No anchor app"),
    SDK_INIT_ROTATION_FAILURE(-13, "LanriLorSDKException Key rotation failed"),
    SDK_FORGOT_PASSCODE_FAILED(-14, "LanriLorSDKException Forgot passcode failed"),
    SDK_MASTER_HMAC_REGISTER_FAILED(-15, "LanriLorSDKException Master HMAC registration failed"),
    SDK_ERROR_SCEP_PENDING(-16, "LanriLorSDKException SCEP enrollment pending"),
    SDK_CERT_FETCH_FAILED(-17, "LanriLorSDKException Certificate fetch failed"),
    SDK_CERT_PINNING_FAILED(-18, "LanriLorSDKException Certificate pinning failed"),
    SDK_SERVER_COMMUNICATION_FAILED(-19, "LanriLorSDKException Server communication failed"),
    /**
     * The numbering skips from -19 to -100; a code in the gap, such as -50, is unknown to fromCode
     * and turns into SDK_RES_FAIL.
     */
    SDK_CONTEXT_NO_NETWORK(-100, "LanriLorSDKException No network"),
    SDK_CONTEXT_MANAGER_MUST_INIT_FIRST(-101, "LanriLorSDKException Context manager must be initialized first"),
    SDK_CONTEXT_MANAGER_SERVER_URL_MUST_VALIDATE(-102, "LanriLorSDKException Server URL must be validated first"),
    SDK_CONTEXT_NOT_ABLE_TO_INITIALIZE(-103, "LanriLorSDKException Context not able to initialize"),
    SDK_CONTEXT_NOT_ABLE_TO_FETCH_SDK_SETTING(-104, "LanriLorSDKException Not able to fetch the SDK settings"),
    SDK_CONTEXT_NOT_ABLE_TO_FETCH_APP_SETTING(-105, "LanriLorSDKException Not able to fetch the app settings"),
    SDK_CONTEXT_URL_NOT_VALID(-106, "LanriLorSDKException URL not valid"),
    SDK_CONTEXT_GROUP_VALIDATION_FAILED(-107, "LanriLorSDKException Group validation failed"),
    SDK_CONTEXT_EMAIL_NOT_VALID(-108, "LanriLorSDKException Email not valid"),
    SDK_CONTEXT_EULA_FETCH_FAILED(-109, "LanriLorSDKException EULA fetch failed"),
    SDK_CONTEXT_ACCEPT_EULA_FAILED(-110, "LanriLorSDKException EULA acceptance failed"),
    SDK_CONTEXT_SSO_REGISTER_FAILED(-111, "LanriLorSDKException SSO registration failed"),
    SDK_CONTEXT_VALIDATE_QR_CODE_FAILED(-112, "LanriLorSDKException QR code validation failed"),
    SDK_CONTEXT_MAG_FETCH_FAILED(-113, "LanriLorSDKException Gateway settings fetch failed"),
    SDK_AUTH_ENDPOINT_INVALID_CREDS(-200, "LanriLorSDKException Invalid credentials"),
    SDK_AUTH_ENDPOINT_ACCOUNT_LOCKED(-201, "LanriLorSDKException Account locked"),
    SDK_AUTH_ENDPOINT_INACTIVE_ACCOUNT(-202, "LanriLorSDKException Inactive account"),
    SDK_AUTH_ENDPOINT_DEVICE_NOT_MDM_ENROLLED(-203, "LanriLorSDKException Device not MDM enrolled"),
    SDK_AUTH_ENDPOINT_INVALID_TOKEN(-204, "LanriLorSDKException Invalid token"),
    SDK_AUTH_ENDPOINT_DEVICE_NOT_FOUND(-205, "LanriLorSDKException Device not found"),
    SDK_AUTH_ENDPOINT_CONFIGURATION_ERROR(-206, "LanriLorSDKException Configuration error"),
    SDK_AUTH_ENDPOINT_UNKNOWN_ERROR(-207, "LanriLorSDKException Unknown error"),
    GATEWAY_FAILED_IN_CONFIGURING(-300, "LanriLorSDKException Gateway configuration failed"),
    GATEWAY_INVALID_CONFIG(-301, "LanriLorSDKException Gateway configuration invalid"),
    GATEWAY_PROXY_NOT_ENABLED(-302, "LanriLorSDKException Gateway proxy not enabled"),
    GATEWAY_PROXY_TYPE_NOT_SUPPORTED(-303, "LanriLorSDKException Gateway proxy type not supported");

    /**
     * Fixed per constant; fromCode compares against code, so if two constants shared a code, the
     * later one could never be returned.
     */
    private final int code;
    private final String message;

    SDKStatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The status with the given code; an unknown code gives SDK_RES_FAIL.
     */
    public static SDKStatusCode fromCode(int code) {
        // Linear scan over values(), which builds a fresh array on each call; with 47 constants
        // the cost is small, and the first match in declaration order wins.
        for (SDKStatusCode status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        // Example: fromCode(-8) returns SDK_VERSION_ERROR, while fromCode(2) or fromCode(-20) fall
        // through to here and give SDK_RES_FAIL, whose getCode() is 0, not the number asked for.
        return SDK_RES_FAIL;
    }
}
