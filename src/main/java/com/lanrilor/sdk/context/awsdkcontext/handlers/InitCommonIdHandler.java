/*
 * Makes sure the model has a common identity before the chain continues. If an alias is already
 * set, the chain proceeds at once. Otherwise the handler asks the common-id P2P channel through
 * fetchP2PDetails. On success or failure, requestCommonId checks the alias again and stores a
 * random device uid as the session key if it is still empty.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.p2p.CommonIdChannel;
import com.lanrilor.util.Logger;

public class InitCommonIdHandler extends BaseHandler implements AWSdkContextOps.ResultCallback
{
    private SDKDataModel dataModel;
    private final Context context;

    public InitCommonIdHandler(final Context context){
        this.context = context;
    }

    /**
     * Shared end point of both callbacks, so success and failure continue the chain the same way;
     * the random uid is the fallback only when the alias is still empty at this point.
     */
    private void requestCommonId(){
        if(TextUtils.isEmpty(dataModel.getAlias())){
            Logger.verbose("InitCommonIDHandler", "SITHNo common identity from P2P channel");
            String uid = LanriLorDevice.getRandomUid();
            dataModel.setSessionKey(uid);
        }
        proceed(dataModel);
    }

    @Override
    public void onSuccess(int type, Object data){
        requestCommonId();
    }

    @Override
    public void onFailure(LanriLorSDKException ex){
        Logger.error("InitCommonIDHandler", "Fetch Common ID exception", ex);
        requestCommonId();
    }

    @Override
    public void process(SDKDataModel data)
    {
        notifyStep(data);
        dataModel=data;
        if(! TextUtils.isEmpty(data.getAlias())) {
            proceed(data);
        }
        else{
            Logger.verbose("InitCommonIDHandler", "SITHFetching common identity from P2P channel");
            try {
                new AWSdkContextOps().fetchP2PDetails(1, context,this, CommonIdChannel.getChannelKeyValue());

            } catch (LanriLorSDKException ex) {
                // A synchronous exception takes the same fallback path as an asynchronous failure.
                onFailure(ex);
            }
        }
    }
}
