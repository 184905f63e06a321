/*
 * Checks whether another app already holds a pin token before setup continues. When the model is
 * not debuggable, PBE is enabled and the device is registered, process initializes P2P and
 * requestToken polls the unified-pin controller in a submitted task. The poll uses the timeout
 * policy for the controller's channel key. handleTokenResult then either hands the token's auth
 * metadata to the listener as step 9 or 8, or stores any returned token in the pin settings and
 * proceeds. run starts the same poll again.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinController;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.login.SDKLoginSettingsHelper;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.ChainCallbacks;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;
import com.lanrilor.sdk.p2p.P2pUtils;
import com.lanrilor.sdk.p2p.TimeoutPolicy;
import com.lanrilor.sdk.p2p.TimeoutPolicyProvider;
import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.task.SuccessCallback;
import com.lanrilor.util.Logger;

import java.util.concurrent.Callable;

public class PbeChannelChangeHandler extends BaseStepHandler
{
    /**
     * Taken from the login adapter as it is, without switching to the application context.
     */
    private Context context;

    public PbeChannelChangeHandler(final BaseStepHandler.StepListener stepListener, ChainCallbacks.Listener loginAdapter){
        super(stepListener);
        context = loginAdapter.getContext();
    }

    private void startOtherAppInit(final TokenBase token) {
        SDKContext sdkContext = SDKContextHolder.getInstance();
        int authType = SDKLoginSettingsHelper.getInstance(token, sdkContext.getConfiguration(), context).getAuthType();
        Logger.debug("PBEChannelChange", "SITHPBE: start other app init activity for getting the full token");
        // Auth type 1 selects step 9 and any other value selects step 8; both pass the token's
        // auth metadata so the step has it available.
        if (authType == 1)
            listener.onStepWithData(9, this, token.getAuthMetaData());
        else
            listener.onStepWithData(8, this, token.getAuthMetaData());
    }

    private void requestToken(){
        Callable<TokenBase> callable = new Callable<TokenBase>() {
            @Override
            public TokenBase call() throws Exception {
                UnifiedPinController controller = ((UnifiedPinAppContext) context).getController();
                // Timeout, time unit and retry count are all read for the same channel key from
                // one policy instance.
                final TimeoutPolicy policy = TimeoutPolicyProvider.getInstance(context);
                String channelKey = controller.getChannelKey();
                return
                        controller.pollPinResult(policy.getTimeout(channelKey), policy.getTimeUnit(channelKey), policy.getRetries(channelKey));
            }
        };

        // handleTokenResult runs from the success callback with whatever token the poll returned,
        // which may be null.
        DefaultTaskSubmitter.submit(callable).addSuccessCallback(new SuccessCallback<TokenBase>() {
            @Override
            public void onSuccess(TokenBase tokenBase) {
                handleTokenResult(tokenBase);
            }
        });
    }

    private void handleTokenResult(TokenBase token){


        Logger.debug("PBEChannelChange", "PBE: handleTokenResult: token result:  " + (token != null ? token.isEmpty() : null));
        // Checked in this order: a token with rs1 goes to the other app. An empty token whose
        // metadata is not user-authenticated also goes there, but only for managed models.
        // Anything else, including null, is stored if present and the chain continues.
        if(token != null && token.hasRs1()) {
            Logger.debug("PBEChannelChange", "handleTokenResult: get a token without rs1, app will trigger other app's UI for init");
            startOtherAppInit(token);
        }
        else if(token != null && token.isEmpty() && !token.getAuthMetaData().isUserAuthenticated
                && model.isManaged()){
            Logger.debug("PBEChannelChange", "handleTokenResult: get a token with rs1, app will trigger other app's UI for init");
            startOtherAppInit(token);
        }
        else
        {
            if(context != null && context instanceof UnifiedPinAppContext && token != null) {
                UnifiedPinAppContext unifiedPinAppContext = (UnifiedPinAppContext) context;
                unifiedPinAppContext.getPinSettings().storeToken(token);
            }

            Logger.debug("PBEChannelChange", "SITHPBE: handleTokenResult token is null. " + (token == null));
            // Uses the model saved in process, because this runs later from the poll's callback.
            proceed(model);
        }
    }

    @Override
    public void run() {
        requestToken();
    }

    @Override
    public void process(SDKDataModel data)
    {
        this.model=data;
        notifyStep(data);

        if(!data.isDebuggable() && data.isPbeEnabled() && data.isDeviceRegistered()) {
            Logger.debug("PBEChannelChange", "SITHPBEChannelChangerequest token to check if there is an token exists");
            P2pUtils.initialize(context);
            requestToken();
        }
        else
            proceed(data);
    }

}
