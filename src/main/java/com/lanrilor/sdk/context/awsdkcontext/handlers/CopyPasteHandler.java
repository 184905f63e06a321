/*
 * Starts setting up the copy-paste P2P channel in the background and continues the setup chain
 * without waiting for it. process submits a task that calls fetchP2PDetails with the channel key
 * built from the context. The task's callback only logs success or failure, and proceed is called
 * right after the task is submitted.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.p2p.CopyPasteChannel;
import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.util.Logger;

public class CopyPasteHandler extends BaseHandler
{
    private SDKDataModel dataModel;
    private final Context context;

    public CopyPasteHandler(final Context context){
        this.context = context;
    }

    @Override
    public void process(SDKDataModel data)
    {
        notifyStep(data);
        dataModel=data;
        // The fetch runs in a task handed to DefaultTaskSubmitter, so the result of this step
        // never depends on the channel outcome; a thrown LanriLorSDKException is swallowed inside
        // the task.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    new AWSdkContextOps().fetchP2PDetails(1, context,
                            new AWSdkContextOps.ResultCallback() {
                        @Override
                        public void onSuccess(int magicInt, Object data) {
                            Logger.debug("Copy Paste Handler", "SITHInit copy paste channel succeeded");
                        }

                        @Override
                        public void onFailure(LanriLorSDKException e) {
                            Logger.debug("Copy Paste Handler", "SITHInit copy paste channel failed");
                        }
                    }, CopyPasteChannel.buildChannelKey(context));
                } catch (LanriLorSDKException ex) {
                    // channel setup failure is ignored; the chain continues regardless
                }

            }
        };

        DefaultTaskSubmitter.submit(task);

        Logger.debug("Copy Paste Handler", "SITHInit copy paste channel");
        // Called straight after submit, so the next handler may run before the channel fetch
        // finishes.
        proceed(data);

    }
}
