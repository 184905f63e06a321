package com.lanrilor.sdk;

/**
 * This exception is thrown when the SSDK encounters an error. The {@link com.lanrilor.sdk.SDKStatusCode} can
 * be used to understand the reason for the exception.
 */
@SuppressWarnings("serial")
public class LanriLorSDKException extends Exception {
	
	private static final long serialVersionUID = 1L;
	private SDKStatusCode status = SDKStatusCode.SDK_RES_FAIL;

	public LanriLorSDKException(SDKStatusCode statusError) {
		super(statusError.getMessage());
		            
		status = statusError;
	}

	public SDKStatusCode getStatus() {
		return (status);
	}
}
