/*
 * Treats Google Play services as available unless the check returns SERVICE_MISSING; every other
 * result counts as available.
 */
package com.lanrilor.bizlib.appmanagement;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayChecker {
    public static boolean isGooglePlayAvailable(Context ctx) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx) != ConnectionResult.SERVICE_MISSING;
    }
}
