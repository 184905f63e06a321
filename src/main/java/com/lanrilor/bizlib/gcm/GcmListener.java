/*
 * Callbacks that GCMReceiverService invokes for received pushes and for registration results.
 */
package com.lanrilor.bizlib.gcm;

import android.content.Context;
import android.content.Intent;

public interface GcmListener
{
	void onPush(Context context, Intent intent);
	
	void onRegistrationResult(String registrationID, String error);
}
