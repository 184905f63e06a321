package com.lanrilor.sdk.a;

import android.os.Bundle;

/**
 * <code>ClientAppCallback</code> receives client app details and errors,
 * each passed as a bundle object.
 * 
 */
public interface ClientAppCallback {
	/**
	 * Called with the client app details.
	 * 
	 * @param cInfoBundle
	 *            bundle object containing the client app details
	 */
	public void onAppInfo(Bundle cInfoBundle);

	/**
	 * Called with a client app error.
	 * 
	 * @param cErrorBundle
	 *            bundle object containing the error details
	 */
	public void onAppError(Bundle cErrorBundle);
}
