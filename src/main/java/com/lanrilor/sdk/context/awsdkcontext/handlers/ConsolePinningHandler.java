/*
 * Fetches console certificate pins through auto discovery. The fetch is skipped when the model has
 * no passcode hash, or when pinning is enabled and hasTimeElapsed reports that the PinningOverride
 * timeout has passed for the pins key. A Boolean.TRUE response records that key on the model
 * through setAuthToken before continuing. On failure, a missing network or a pinning failure while
 * pinning is not required still continues. Any other status is logged and passed to the callback,
 * which ends the chain here.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.text.TextUtils;

import com.lanrilor.certpinning.PinningOverride;
import com.lanrilor.certpinning.PinningSettings;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;
import com.lanrilor.util.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Class responsible for fetching the console pins
 *
 */
public class ConsolePinningHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {
    private SDKDataModel model;
    private SessionListener contextProvider;
    private AWSdkContextOps.ResultCallback callback;

    public ConsolePinningHandler(SessionListener contextProvider, AWSdkContextOps.ResultCallback callback)
    {
        this.contextProvider = contextProvider;
        this.callback = callback;
    }

    @Override
    public void onSuccess(int protocol, Object response)
    {
        // Compared by reference, so only the shared Boolean.TRUE instance records the key; any
        // other response simply continues.
        if (response == Boolean.TRUE)
        {
            model.setAuthToken("_ad_pins");
        }
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        PinningSettings pinningSettings = SDKContextHolder.getInstance().getCertificatePinning();
        //Fall back to proceeding when there is no network or certificate pinning is not required
        if (exception.getStatus() == SDKStatusCode.SDK_CONTEXT_NO_NETWORK ||
                (exception.getStatus() == SDKStatusCode.SDK_CERT_PINNING_FAILED && !pinningSettings.isPinningRequired()))
        {
            proceed(model);
        } else {
            Logger.error("ConsoleCertPinningHandler", "exception while trying to cert pin console host ",
                    exception);
            callback.onFailure(exception);
        }
    }

    @Override
    public void process(SDKDataModel chainModel)
    {
        model = chainModel;
        notifyStep(model);
        // The passcode hash is an argument of the pin fetch, so without one the whole step is
        // skipped.
        if (TextUtils.isEmpty(model.getPasscodeHash())) {
            proceed(chainModel);
        } else {
            long decayWindowInMillis = PinningOverride
                    .getTimeoutMillis();
            final PinningSettings pinningSettings = SDKContextHolder.getInstance().getCertificatePinning();

            if (pinningSettings.isCertificatePinningEnabled() &&
                    model.hasTimeElapsed("_ad_pins",  decayWindowInMillis, TimeUnit.MILLISECONDS)) {
                proceed(chainModel);
            } else {
                try {
                    // Pinning is marked active before the request is sent; the failure path in
                    // this class does not reset it.
                    pinningSettings.setPinningActive(true);
                    authClient.fetchPinsFromAutoDiscovery(0, contextProvider.getContext(),
                            model.getPasscodeHash(), this);
                } catch (LanriLorSDKException awException) {
                    // An exception thrown by the request call takes the same route as a failure
                    // reported later.
                    onFailure(awException);
                }
            }
        }
    }
}
