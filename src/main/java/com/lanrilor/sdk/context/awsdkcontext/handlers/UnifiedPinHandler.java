/*
 * Chooses between three paths. A direct flow continues at once. Escrowing the pin through the
 * unified pin controller happens when the SDK is idle with a debuggable model, or when silent SSO
 * was requested. Storing a pin from the login credential happens when no pin token exists, the
 * model is not debuggable and the minimum length is 2; otherwise the chain continues. Both
 * controller requests register this handler as a listener first, and each result callback removes
 * it. onDataResult continues in every case, recording registration on success. onDataReceived
 * continues only on success and otherwise reports SDK_INIT_ROTATION_FAILURE to the callback.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.ComponentName;
import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowRequestImpl;
import com.lanrilor.keymanagement.unifiedpin.store.PbeKeyStorage;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;

/**
 * Class for processing the flow for unified pin.
 *
 * Call flow : Send user credential to unified pin controller to escrow the pin
 *
 */

public class UnifiedPinHandler extends PinAwareHandler implements UnifiedPinController.Listener
{
    /**
     * Set by process and read by the controller callbacks, which arrive later.
     */
    private SDKDataModel model;
    private AWSdkContextOps.ResultCallback callback;
    private AWSdkContextOps.AuthRequest settings;
    /**
     * When true, the escrow path is taken whatever the SDK state, unless the flow is direct.
     */
    private boolean skipPin;

    public UnifiedPinHandler(Context context, AWSdkContextOps.ResultCallback callback,
                             AWSdkContextOps.AuthRequest authRequest, boolean isSilentSSO)
    {
        this.context = context;
        this.callback = callback;
        settings = authRequest;
        skipPin = isSilentSSO;
    }

    @Override
    public void process(SDKDataModel chainModel)
    {
        model = chainModel;
        notifyStep(model);
        // Checked first, so a direct flow proceeds even when skipPin is true; for example, a
        // context that is not a UnifiedPinAppContext always proceeds here.
        if(isDirectFlow(chainModel)) {
            proceed(model);
        } else if (isIdleAndUserSetUp() || skipPin) {
            requestPinRotation();
        } else {
            if (requiresCredentialEntry()) {
                // The cast holds because isDirectFlow returning false means the context is a
                // UnifiedPinAppContext.
                UnifiedPinController controller = ((UnifiedPinAppContext) context).getController();
                // The listener is registered before storePin so the result is delivered here. The
                // result callbacks remove it again.
                controller.addListener(this);
                controller.storePin(PbeKeyStorage.getMasterKey(context), settings.getLoginInfo().getHashedCredential(), model.getAuthMetaData(settings.getLoginInfo().getCredentialChars(), 2));
            } else {
                proceed(chainModel);
            }
        }
    }

    private boolean isIdleAndUserSetUp()
    {
        // True only when SDKContextHolder is in the IDLE state and the model is debuggable; either
        // condition alone is not enough.
        return SDKContextHolder.getInstance().getState() == SDKContext.State.IDLE && model.isDebuggable();
    }

    // 2: username/password authentication
    private boolean requiresCredentialEntry() {
        // For example, no stored token, a non debuggable model and minimum length 2 yield true; if
        // a token already exists the handler simply continues.
        return !((UnifiedPinAppContext) context).getPinState().hasToken() && !model.isDebuggable()
                && model.getMinLength() == 2;
    }

    @Override
    public void onInitResult(boolean b)
    {
        //not used
    }

    @Override
    public void onDataResult(boolean success, byte[] data)
    {
        ((UnifiedPinAppContext) context).getController().removeListener(this);
        if (success) {
            // Registration state is set with both flags true only on success; a failed store still
            // continues without that change.
            model.setRegistrationState(true, true);
            model.isInitialized();
        }
        proceed(model);
    }

    private void requestPinRotation()
    {
        UnifiedPinController controller = ((UnifiedPinAppContext) context).getController();
        // Registered before escrowPin so onDataReceived can remove it and then continue or fail
        // the chain.
        controller.addListener(this);
        // Here the auth metadata comes from the pin state's settings, not from the model as in the
        // store path.
        controller.escrowPin(buildEscrowRequest(), settings.getLoginInfo().getHashedCredential(), ((UnifiedPinAppContext) context).getPinState().getSettings().getAuthMetaData());
    }

    @Override
    public void proceed(SDKDataModel chainModel)
    {
        super.proceed(chainModel);
    }

    @Override
    public void onServiceConnected(ComponentName name, UnifiedPinController controller, TokenBase token)
    {

    }

    private EscrowRequestImpl buildEscrowRequest()
    {
        // Every field is read from the model at call time, so it reflects whatever earlier
        // handlers stored.
        EscrowRequestImpl escrowRequest = new EscrowRequestImpl();
        escrowRequest.setToken(model.getDeviceId());
        escrowRequest.setSalt(model.getServerUrl());
        escrowRequest.setExpiry(model.getExpiryTime());
        escrowRequest.setSecret(model.getPasscodeHash());
        escrowRequest.setUserId("");
        return escrowRequest;
    }

    @Override
    public void onDataReceived(boolean success, byte[] data)
    {
        ((UnifiedPinAppContext) context).getController().removeListener(this);
        if(success) {
            proceed(model);
        }
        else {
            callback.onFailure(new LanriLorSDKException(SDKStatusCode.SDK_INIT_ROTATION_FAILURE));
        }

    }
}
