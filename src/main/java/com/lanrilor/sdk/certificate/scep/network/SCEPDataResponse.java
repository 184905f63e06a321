package com.lanrilor.sdk.certificate.scep.network;

import android.support.annotation.Keep;

/**
 * Result of a {@link SCEPDataRequest}: the content and its type, or an error code (1 for a
 * network failure) with its text. Read by the native SCEP code.
 */
@Keep
public class SCEPDataResponse {
    public byte[] content;
    public String contentType;
    public int errorCode;
    public String errorDescription;
}
