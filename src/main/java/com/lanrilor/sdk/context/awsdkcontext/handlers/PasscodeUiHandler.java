/*
 * Decides whether the user must see an authentication screen before setup continues. If there is
 * no cached unified-pin token, the model is not debuggable and the min length is not 0, the
 * listener gets step 3 when the min length is 1 and step 1 otherwise, and the chain waits. In
 * every other case the chain proceeds, after first marking the registration state when the EULA is
 * accepted and the min length is 2.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.store.TokenBase;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.chains.SessionListener;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;
import com.lanrilor.util.Logger;

public class PasscodeUiHandler extends BaseStepHandler
{
    private final Context context;

    public PasscodeUiHandler(final StepListener listener, SessionListener loginAdapter)
    {
        super(listener);
        // Uses the application context, which must implement UnifiedPinAppContext for the cast in
        // process to succeed.
        context = loginAdapter.getContext().getApplicationContext();
    }

    @Override
    public void process(SDKDataModel data)
    {
        this.model=data;
        notifyStep(data);
        TokenBase tokenBase = ((UnifiedPinAppContext) context).getPinSettings().getCachedToken();
        Logger.debug("PasscodeUiHandler", "SITHLogin: Initializing passcode handler.");

        if(!data.isDebuggable() && data.getMinLength() != 0 && tokenBase == null) {
            Logger.debug("PasscodeUiHandler", "SITHLogin: start authentication activity.");

            if(data.getMinLength() == 1){
                Logger.debug("PasscodeUiHandler", "Login: start passcode activity.");
                listener.onStep(3,this);
            }
            else
                listener.onStep(1,this);
        }
        else {
            // Reached when the model is debuggable, a cached token exists or the min length is 0.
            // Of these cases, only a non-debuggable model with an accepted EULA and min length 2
            // sets the registration state.
            if (!data.isDebuggable() && data.isEulaAccepted() && data.getMinLength() == 2) {
                Logger.debug("PasscodeUiHandler", "SITHLogin: User is authenticated.");
                data.setRegistrationState(true,true);
            }
            proceed(data);
        }
    }
}
