/*
 * Reads the helpdesk CredentialPair from the SDK data model and asks AWSdkContextOps to fetch a
 * fresh one. A successful result is saved to the model and pushed to the attached view, while a
 * failure is only logged and the view keeps the stored pair. attachView must run before any result
 * can arrive, since onSuccess calls the view without a null check.
 */
package com.lanrilor.login.ui.settings.supportsettings;

import android.content.Context;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.pair.CredentialPair;
import com.lanrilor.util.Logger;

class SupportSettingsPresenterImpl implements SupportSettingsPresenter, AWSdkContextOps.ResultCallback
{
    private final AWSdkContextOps contextOps = new AWSdkContextOps();
    private final SDKDataModel sdkDataModel = new SDKDataModelImpl();

    private final Context context;
    private SupportSettingsView view;

    SupportSettingsPresenterImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public CredentialPair getSettings() {
        return sdkDataModel.getCredentialPair();
    }

    @Override
    public void onSuccess(int operationID, Object result) {
        // The operation id is ignored; the result is assumed to be a CredentialPair, and any other
        // type throws ClassCastException.
        CredentialPair settings = (CredentialPair) result;
        // Saved before notifying so the view's reread through getSettings sees the new pair.
        sdkDataModel.setCredentialPair(settings);
        view.onSettingsChanged(settings);
    }

    @Override
    public void attachView(SupportSettingsView view)
    {
        this.view = view;
        // The view gets the stored pair immediately, so rows have content before the request
        // returns.
        view.onSettingsChanged(getSettings());
        // Sent with operation id 0, the stored passcode hash and the device uid; results come back
        // on this object's callbacks.
        contextOps.sendSupportSettings(0, context, sdkDataModel.getPasscodeHash(), LanriLorDevice.getAwDeviceUid(context), this);
    }

    @Override
    public void onFailure(LanriLorSDKException exception) {
        Logger.error("failed to update the support setting", exception);
    }
}
