/*
 * Shows the EULA step only when the model is in secure mode and has EULA content; otherwise the
 * chain moves straight on.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.serverdetails.BaseStepHandler;
import com.lanrilor.util.Logger;

public class EulaUiHandler extends BaseStepHandler
{
    public EulaUiHandler(final StepListener listener)
    {
        super(listener);
    }

    @Override
    public void process(SDKDataModel data)
    {
        this.model=data;
        notifyStep(data);
        // Both conditions are needed; in this branch proceed is not called, and the chain waits on
        // whatever the listener does with step 2 and this handler.
        if(data.isSecureMode() && data.getEulaContent() != null){
            Logger.debug("EulaUiHandler", "Login: start eula activity.");
            Logger.debug("EulaUiHandler", "SITHLogin: start eula activity.");
            listener.onStep(2,this);
        }
        else
            proceed(data);
    }
}
