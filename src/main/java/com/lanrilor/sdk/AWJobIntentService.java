package com.lanrilor.sdk;

import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

/**
 * Helper for running deprecated IntentService classes in a JobIntentService.
 * 
 * Example: instead of calling startService()
 * 
 * Intent serviceIntent = new Intent(this, MyDeprecatedIntentService.class);
 * 
 * startService(serviceIntent);
 * 
 * 
 * call AWJobIntentService enqueueWork(), specifying the class and a unique ID:
 * 
 * 
 * Intent serviceIntent = new Intent(this, MyDeprecatedIntentService.class);
 * 
 * int startId = 1234;
 *
 * AWJobIntentService.enqueueWork(context, MyDeprecatedIntentService.class, startId, serviceIntent);
 * 
 *
 */
public class AWJobIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("AW Background Service", "hanlde intent for " + this);
        handleIntent(intent);
    }

    /**
     * Override this method to handle the work intent;
     * the default implementation does nothing.
     */

    @Deprecated
    protected void handleIntent(Intent intent) {}
}
