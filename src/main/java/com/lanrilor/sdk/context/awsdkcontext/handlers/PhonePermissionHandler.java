/*
 * Checks whether the read phone state permission is still needed. If so, it reports step 10 to the
 * StepListener instead of continuing; otherwise the chain continues. The permission counts as
 * needed only for a model that is not a device admin, on a device with telephony, where the
 * permission is not yet granted.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;

/**
 *
 * Asks for the phone state permission when the device has telephony and the permission is missing
 *
 */

public class PhonePermissionHandler extends BaseStepHandler {
    private Context context;

    public PhonePermissionHandler(StepListener listener, Context context) {
        super(listener);
        // Only the application context of the passed context is kept, and every check below uses
        // it.
        this.context = context.getApplicationContext();
    }

    @Override
    public void process(SDKDataModel nextModel) {
        model = nextModel;
        notifyStep(model);
        if (needsPhonePermission()) {
            // The chain does not advance here; it waits for whatever the listener does with step
            // 10.
            listener.onStep(10, this);
        } else {
            proceed(model);
        }

    }

    protected boolean needsPhonePermission() {
        return !model.isDeviceAdmin(context) && hasTelephony() && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
    }

    protected boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager or PHONE_TYPE_NONE counts as no telephony, so no permission
        // is requested.
        return telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
