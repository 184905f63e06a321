/*
 * Optionally asks the server whether certificate pinning applies to this device, then moves the
 * setup chain on. process stores the model and either proceeds at once or calls
 * checkCertPinningEnabled with this handler as the callback. onSuccess and onFailure both resume
 * the chain from the stored model, so a failed check does not stop setup.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.text.TextUtils;

import com.lanrilor.certpinning.PinningOverride;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;
import com.lanrilor.util.Logger;

import java.util.concurrent.TimeUnit;

public class ConsoleCertPinningHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    /**
     * Kept between process and the asynchronous callbacks, which need the model in order to call
     * proceed.
     */
    private SDKDataModel dataModel;
    private final SessionListener sdkContext;

    public ConsoleCertPinningHandler(SessionListener sdkContext, AWSdkContextOps.ResultCallback callback){
        this.sdkContext = sdkContext;
    }

    @Override
    public void onSuccess(int magicInt, Object data){
        // Only a result identical to Boolean.TRUE sets the pins value as the auth token; any other
        // result continues without it.
        if(data == Boolean.TRUE){
            dataModel.setAuthToken("_ds_pins");
        }
        Logger.verbose("ConsoleCertPinningHandler", "SITHcert pin device success");
        proceed(dataModel);
    }

    @Override
    public void onFailure(LanriLorSDKException exception){
        Logger.verbose("ConsoleCertPinningHandler","exception while trying to cert pin device serevice host ",exception);
        proceed(dataModel);
    }

    @Override
    public void process(SDKDataModel data){
        this.dataModel=data;
        notifyStep(data);
        // With no passcode hash there is nothing to send, so the step is skipped.
        if(TextUtils.isEmpty(data.getPasscodeHash()))
            proceed(data);
        else
        {
            SDKContext sdkContext = SDKContextHolder.getInstance();
            long duration = PinningOverride.getRefreshInterval();
            // The request is made only when pinning is enabled in the SDK context and
            // hasTimeElapsed reports false for the pins key over the refresh interval, read in
            // milliseconds; in every other case the chain proceeds.
            if(sdkContext.getCertificatePinning().isCertificatePinningEnabled()
                    && !data.hasTimeElapsed("_ds_pins", duration, TimeUnit.MILLISECONDS))
            {
                try {
                    Logger.verbose("ConsoleCertPinningHandler", "SITHFetch device cert pinning");
                    authClient.checkCertPinningEnabled(0, this.sdkContext.getContext(), data.getPasscodeHash(), data.getDeviceId(), this);
                } catch (LanriLorSDKException e) {
                    // An exception thrown synchronously goes through onFailure, so it also
                    // continues the chain.
                    onFailure(e);
                }
            }
            else
                proceed(data);
        }
    }
}
