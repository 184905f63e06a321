/*
 * Pushes the clear reason to the enterprise wipe channel when the context can hand out channels.
 * It then wipes app data in a background task after a 2000 ms delay. The chain continues whether
 * that task succeeds or fails. The reason given to the constructor is used for both the channel
 * and the wiper.
 */
package com.lanrilor.sdk.context.awsdkcontext.handlers;

import android.content.Context;

import com.lanrilor.sdk.DeviceWiper;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.sdk.p2p.EnterpriseWipeChannel;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.util.Logger;

/**
 * Clear app handler
 */

public class AppClearHandler extends BaseHandler
{
    private Context context;
    private ClearReasonCode clearReason;

    public AppClearHandler(Context context, ClearReasonCode reason) {
        this.context = context;
        clearReason = reason;
    }

    @Override
    public void process(SDKDataModel chainModel) {
        // Only a context that is also a ChannelRegistry can reach the wipe channel; for any other
        // context this step is skipped and only the delayed clear runs.
        if (context instanceof ChannelRegistry) {
            ChannelRegistry p2pProvider = (ChannelRegistry) context;
            // The channel is looked up by a key built from this same context; a null result skips
            // the push.
            EnterpriseWipeChannel channel = (EnterpriseWipeChannel) p2pProvider.getChannel(EnterpriseWipeChannel.buildChannelKey(context));
            if (channel != null)
            {
                channel.setClearReason(clearReason);
                channel.pushLocalData();
            }
        }

        // clear the app after a delay of 2 seconds, then continue the chain either way
        DefaultTaskSubmitter.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // The wiper is created inside the task, so it is built and runs only after the
                // 2000 ms delay.
                DeviceWiper wiper = new DeviceWiper(context);
                wiper.clear(clearReason);
            }
        }, 2000L).addCallback(new TaskCallback<Boolean>()
        {
            @Override
            public void onSuccess(Boolean success)
            {
                proceed(chainModel);
            }

            @Override
            public void onFailure(Exception exception)
            {
                // A failed clear is only logged and the chain still goes on.
                Logger.error("appClearHandler", "failed to clear ");
                proceed(chainModel);
            }
        });


     }
}
