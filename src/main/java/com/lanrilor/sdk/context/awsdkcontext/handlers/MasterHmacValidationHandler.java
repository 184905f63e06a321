/*
 * Registers the app for a shared identity by exchanging an HMAC with the server, in one of two
 * directions. process picks the direction from whether the model has a last user and whether
 * getEulaUrl returns a package name. It records the choice in requestType and calls
 * registerMasterHmac with this handler as the callback. onSuccess stores the returned string as
 * either the device id or the registration token, depending on the code. Both callbacks always
 * call proceed, so a failed registration never stops the chain.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.sdk.p2p.MasterHmacChannel;
import com.lanrilor.util.Logger;

public class MasterHmacValidationHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    private SDKDataModel dataModel;
    private final Context context;
    /**
     * 0 when no request was made in this pass, otherwise 40 or 20; onFailure reads it because a
     * failure carries no request code.
     */
    private int requestType;

    public MasterHmacValidationHandler(final Context context){
        this.context = context;
    }

    /**
     * After a master HMAC arrives, pushes local data on the master-HMAC channel if the context is
     * a ChannelRegistry that holds one; otherwise nothing happens.
     */
    private void notifyP2pRegistered(){
        if(context instanceof ChannelRegistry) {
            ChannelRegistry registry = (ChannelRegistry) context;
            Channel cm = registry.getChannel(MasterHmacChannel.buildChannelKey(context));

            if (cm != null)
                cm.pushLocalData();
        }
    }

    @Override
    public void onSuccess(int magicInt, Object data){
        // magicInt is the same code that process passed to registerMasterHmac. Code 40 stores the
        // result as the device id and pushes channel data, code 20 stores it as the registration
        // token, and any other value only proceeds.
        switch (magicInt){
            case 40:
                Logger.verbose("MasterHmacValidationHan","SITHApp registration successful. Master hmac fetched successfully");
                dataModel.setDeviceId((String)data);
                notifyP2pRegistered();
                break;
            case 20:
                Logger.verbose("MasterHmacValidationHan","SITHApp registration successful. App hmac fetched successfully");
                dataModel.setRegistrationToken((String)data);
                break;
            default:
        }
        proceed(dataModel);
    }

    @Override
    public void onFailure(LanriLorSDKException exception){

        if(requestType == 40)
            Logger.error("MasterHmacValidationHan","SITHMaster Hmac request failed " +
                    "please make sure com.lanrilor.sso package is in your console to apply common identity");


        else if(requestType == 20 ){
            // A no-network failure keeps the current device id; any other failure of request 20
            // clears it to an empty string.
            if(exception.getStatus() != SDKStatusCode.SDK_CONTEXT_NO_NETWORK) {
                dataModel.setDeviceId("");
                Logger.error("MasterHmacValidationHan", "SITHusing Master Hmac to register App failed" +
                        ", please make sure com.lanrilor.sso package is in your console to apply common identity");
            }
        }

        proceed(dataModel);
    }

    @Override
    public void process(SDKDataModel data)
    {
        dataModel = data;
        notifyStep(data);
        // Reset on each run so that a failure is matched only to the request made in this pass.
        requestType = 0;
        if(!data.isKeystoreReady(context)) {
            Logger.verbose("MasterHmacValidationHan", "SITHCommon identity disabled. Continuing without app registration");
            proceed(data);
            return;
        }
        String appPackageName = "com.lanrilor.sso";
        String masterDeviceHmacUid = data.getDeviceId();
        String packageName = data.getEulaUrl();

        // Request 40 needs a last user and no package name, and request 20 needs a package name
        // and no last user; both present or both absent skips registration. For example, a last
        // user with an empty package name fetches the master HMAC.
        if(data.hasLastUser() && TextUtils.isEmpty(packageName)){
            requestType = 40;
            Logger.verbose("MasterHmacValidationHan", "SITHStarting app registration. Fetching master hmac using app hmac");
            authClient.registerMasterHmac(40,context,data.getPasscodeHash(),
                    LanriLorDevice.getAwDeviceUid(context),appPackageName,masterDeviceHmacUid,context.getPackageName(),this);

        }
        else if(!TextUtils.isEmpty(packageName) && !data.hasLastUser()){
            requestType = 20;
            Logger.verbose("MasterHmacValidationHan", "SITHStarting app registration. Fetching app hmac using master hmac");
            // The package arguments are reversed compared with request 40: this app's package
            // comes first, the package from the model second and the fixed package last.
            authClient.registerMasterHmac(20,context,data.getPasscodeHash(),
                    LanriLorDevice.getAwDeviceUid(context),context.getPackageName(),packageName,appPackageName,this);

        }
        else {
            Logger.verbose("MasterHmacValidationHan", "SITHSkipping app registration");
            proceed(data);
        }
    }

}
