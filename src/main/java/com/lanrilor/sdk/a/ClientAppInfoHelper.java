/*
 * Builds a ClientAppInfo from a Bundle's state, path, package name, version, requested action and
 * eligible action entries; a null bundle is logged and gives null.
 */
package com.lanrilor.sdk.a;

import android.os.Bundle;
import android.util.Log;

import com.lanrilor.sdk.ClientAppInfo;

/**
 * This util class is a helper for converting a bundle object to a
 * ClientAppInfo.
 * 
 */
public class ClientAppInfoHelper {
	public static ClientAppInfo convertBundleToAppInfo2(Bundle bundle) {
		Log.d("ClientAppInfoHelper", " convertBundleToAppInfo().");
		ClientAppInfo appInfo = null;
		if (bundle == null) {
			Log.e("ClientAppInfoHelper", " convertBundleToAppInfo() : bundle is null.");
		} else {
			// Absent keys are not detected, since Bundle returns 0 for missing ints and null for
			// missing strings.
			appInfo = new ClientAppInfo(bundle.getInt("CL_STATE"), 
										bundle.getString("CL_APP_PATH"), 
										bundle.getString("CL_PACKAGENAME"), 
										bundle.getString("CL_VERSION"), 
										bundle.getInt("CL_REQUESTED_ACTION"), 
										bundle.getInt("CL_ELIGIBLE_ACTION"));
		}
		return appInfo;
	}
}
