/*
 * Runs one chain step that asks Google Play services to install or update the security provider
 * for the given activity, then continues the chain with the same model. A repairable error shows
 * the Play services error dialog for the reported status code, and an unavailable error is only
 * logged.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.app.Activity;
import android.app.Dialog;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Updates the security provider through Google Play services before the chain continues.
 * A repairable failure shows the Play services error dialog; the chain goes on in every case.
 */
public class SecurityProviderHandler extends BaseHandler {
    private Activity activity;

    private final String tag2 = "SecurityProviderHandler";

    public SecurityProviderHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void process(SDKDataModel model) {
        notifyStep(model);
        try {
            ProviderInstaller.installIfNeeded(activity);
        } catch (GooglePlayServicesRepairableException gpsRepairableException) {
            int errorCode = gpsRepairableException.getConnectionStatusCode();
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            // The dialog is shown without waiting for the user, so the chain continues at once.
            // The last argument is the request code that Play services returns to the activity.
            Dialog dialog = apiAvailability.getErrorDialog(activity, errorCode, 1);
            dialog.show();
        } catch (GooglePlayServicesNotAvailableException gpsNotAvailableException) {
            Logger.error(tag2,"Failed to check security provider for update", gpsNotAvailableException);
        }
        // Reached after either caught exception as well as after a normal install, so neither
        // error stops the chain.
        proceed(model);
    }

    /**
     * Only delegates to BaseHandler, so the behavior is the same as the inherited one.
     */
    @Override
    public void proceed(SDKDataModel model) {
        super.proceed(model);
    }
}
