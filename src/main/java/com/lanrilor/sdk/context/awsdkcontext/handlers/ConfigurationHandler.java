/*
 * Decides whether SDK settings must be fetched, and if so asks authClient to fetch them from the
 * given SettingsSource with this handler as the result callback. Success continues the chain.
 * Failure goes to the callback and the chain stops at this handler.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.util.Logger;

/**
 * Class responsible for processing the chain responsible for sdk settings fetch
 *
 */
public class ConfigurationHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    private SDKDataModel model;
    private AWSdkContextOps.SettingsSource configLoader;
    private final AWSdkContextOps.ResultCallback callback;

    public ConfigurationHandler(AWSdkContextOps.ResultCallback ops, AWSdkContextOps.SettingsSource settingSource)
    {
        callback = ops;
        configLoader = settingSource;
    }

    @Override
    public void onSuccess(int protocol, Object response)
    {
        Logger.debug("ConfigurationSdkHandler", "SITHLogin: sdk configuration fetch successful");
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        callback.onFailure(exception);
    }

    @Override
    public void process(SDKDataModel chainModel)
    {
        model = chainModel;
        notifyStep(model);
        // The fetch is skipped only when the model is debuggable, managed, or has neither enrolled
        // nor a last user, and in each case the passcode type is unchanged. For example, a managed
        // model whose stored type differs from getMinLength still fetches.
        if ((model.isDebuggable() || model.isManaged() || (!model.hasEnrolled() && !model.hasLastUser())) && !isPasscodeTypeChanged())
        {
            proceed(model);
        }
        else
        {
            authClient.fetchSettings(1, true, configLoader, this);
        }
    }

    /**
     * Compares the AuthenticationType stored under PasscodePoliciesV2 with the model's
     * getMinLength; an unmanaged model always reports no change.
     */
    private boolean isPasscodeTypeChanged() {
        int storedPasscodeType = SDKContextHolder.getInstance().getConfiguration().getIntValue("PasscodePoliciesV2", "AuthenticationType");
        return model.isManaged() && storedPasscodeType != model.getMinLength();
    }
}
