package com.lanrilor.sdk.certificate.scep;

/**
 * Error of a SCEP enrollment: the native code's error number (1 is a network error) and its text.
 */
public class SCEPError {

    public static final SCEPError NETWORK_ERROR = new SCEPError(1, "Network error: ");
    public static final SCEPError KEYSTORE_ERROR = new SCEPError(-1, "Unable to read the PKCS12 keystore");

    private final int errorCode;
    private final String errorDescription;

    public SCEPError(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
