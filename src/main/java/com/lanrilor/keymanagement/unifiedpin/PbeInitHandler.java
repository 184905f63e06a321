/*
 * One step in an SDK setup chain that reuses an active SDK context or initializes a new one before
 * passing the model on with proceed. process keeps the model, then proceeds at once if the context
 * is not IDLE and the credential check passes; otherwise it calls initializeSdk. When the pin
 * state's Ep1 is not valid, initialization is synchronous with a static passcode. Otherwise the
 * handler listens to the PIN controller and waits for onInitResult, which either proceeds or picks
 * a PIN-entry step. Failures go to resultCallback.
 */
package com.lanrilor.keymanagement.unifiedpin;

import android.content.ComponentName;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;
import com.lanrilor.util.Logger;

public class PbeInitHandler extends BaseStepHandler implements
        UnifiedPinController.Listener,
        AWSdkContextOps.ResultCallback
{
    /**
     * Receives only failures, from initialize3 or from onFailure; on success the handler calls
     * proceed instead.
     */
    private AWSdkContextOps.ResultCallback resultCallback;
    /**
     * Passed to initialize3; its context is cast to UnifiedPinAppContext for every controller and
     * pin-state lookup.
     */
    private AWSdkContextOps.SdkInitParams sessionProvider;


    public PbeInitHandler(StepListener listener,
                          AWSdkContextOps.ResultCallback resultCallback,
                          AWSdkContextOps.SdkInitParams sessionProvider)
    {
        super(listener);
        this.resultCallback = resultCallback;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public void process(SDKDataModel sdkModel)
    {
        // Set first because isTokenValid, startPinActivity and the later controller callbacks all
        // read this field.
        this.model = sdkModel;
        notifyStep(model);
        Logger.debug("PBEInit", "login progress handle called in UnifiedPinHandler");

        // Because of short-circuiting, isTokenValid and its restart run only when the context is
        // not IDLE; a failed check falls through to initializeSdk on the restarted context.
        if (SDKContextHolder.getInstance().getState() != SDKContext.State.IDLE && isTokenValid())
        {
            proceed(model);
        }
        else
        {
            initializeSdk();
        }
    }


    private boolean isTokenValid()
    {
        // Offline mode counts as valid without credentials: hasCredentials false with offline true
        // returns true and skips the restart.
        if(!hasCredentials() && !model.isOfflineMode())
        {
            Logger.debug("PBEInit", "Token not valid. De-initializing!");
            SDKContextHolder.getInstance().restart();
            return false;
        }
        return true;
    }

    private boolean hasCredentials()
    {
        model.getLoginSettingsHelper();
        // True only when the model reports both debuggable and location enabled.
        return model.isDebuggable() && model.isLocationEnabled();
    }


    private void startPinActivity()
    {
        Logger.debug("PBEInit", "Login: start pin activity.");
        // Example: max length 1, min length 0 and not registered gives step 3; any other lengths
        // give 777 if debuggable, else 1. The handler passes itself so the listener can resume it.
        if (model.getMaxLength() == 1  && !model.isRegistered()
                && (model.getMinLength() == 1 || model.getMinLength() == 0))
        {
            listener.onStep(3, this);
        }
        else if (model.isDebuggable())
        {
            listener.onStep(777, this);
        }
        else
        {
            listener.onStep(1, this);
        }
    }

    private void initializeSdk()
    {
        // Invalid Ep1 selects the synchronous static-passcode path; valid Ep1 waits for the PIN
        // asynchronously.
        if(!getContextProvider().getPinState().isEp1Valid())
        {
            try
            {
                Logger.verbose("UnifiedPinHandler", "SITHInit SDK with static passcode");
                authClient.initialize3(sessionProvider);
                ((UnifiedPinAppContext) sessionProvider.getContext()).getController().clearPin();
                proceed(model);
            }
            catch (LanriLorSDKException exception)
            {
                resultCallback.onFailure(exception);
            }
        }
        else
        {
            Logger.verbose("UnifiedPinHandler", "SITHInit SDK with PBE");

            // Registered before requestPin is issued; onInitResult unregisters it, so one listener
            // is active per request.
            getController().addListener(this);
            getController().requestPin();
        }
    }

    private UnifiedPinAppContext getContextProvider()
    {
        return ((UnifiedPinAppContext) sessionProvider.getContext());
    }

    private UnifiedPinController getController()
    {
        return getContextProvider().getController();
    }

    @Override
    public void onServiceConnected(ComponentName name, UnifiedPinController controller,
                                   TokenBase tokenBase)
    {
    }

    @Override
    public void onSuccess(int status, Object message)
    {
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        resultCallback.onFailure(exception);
    }

    @Override
    public void onInitResult(boolean result)
    {
        // Unregistered before acting so later controller results do not reach this step again.
        getController().removeListener(this);
        if (result == false)
        {
            Logger.verbose("UnifiedPinHandler", "SITHUnable to initialize SDK with PBE. " +
                    "Authentication required");
            startPinActivity();
        }
        else
        {
            proceed(model);
        }
    }


    /**
     * Data callbacks are not used by this step.
     */
    @Override
    public void onDataResult(boolean result, byte[] data) {}

    @Override
    public void onDataReceived(boolean success, byte[] data) {}
}
