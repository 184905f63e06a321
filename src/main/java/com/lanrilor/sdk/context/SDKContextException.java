/*
 * An unchecked exception for SDKContext operations, with or without a message.
 */
package com.lanrilor.sdk.context;

public class SDKContextException extends RuntimeException {
    public SDKContextException() {
    }

    public SDKContextException(String detailMessage) {
        super(detailMessage);
    }
}
