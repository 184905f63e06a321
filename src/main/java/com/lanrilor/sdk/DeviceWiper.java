package com.lanrilor.sdk;

import android.content.Context;
import android.content.Intent;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModelImpl;
import com.lanrilor.sdk.context.awsdkcontext.chains.DeviceClearChain;
import com.lanrilor.sdk.shareddevice.ClearReasonCode;
import com.lanrilor.util.Logger;

/**
 * Clears the SDK's data and asks the app to clear its own data.
 */
public class DeviceWiper {

    private final Context context;

    public DeviceWiper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Clears the SDK's data and settings only. */
    public void wipe() {
        SDKContextHolder.getInstance().getClearAction().clearData(SDKClearAction.Type.ALL);
    }

    /** Clears the SDK's data, then has the app's SDK intent service clear the app data. */
    public void wipe(ClearReasonCode reason) {
        wipe();
        Intent intent = new Intent();
        intent.putExtra("message_type", "clear_app_data");
        intent.putExtra("is_local_broadcast", true);
        intent.putExtra("clear_app_request_code", reason);
        AbstractSDKBroadcastReceiver.clearAppData(context, intent);
    }

    /** Same as {@link #wipe(ClearReasonCode)}; the last step of the device clear chain. */
    public void clear(ClearReasonCode reason) {
        wipe(reason);
    }

    /** Unenrolls from the console, tells the peer apps and clears everything. */
    public void wipeDevice(final ClearReasonCode reason) {
        new DeviceClearChain(context, new SDKDataModelImpl(context), new AWSdkContextOps.ResultCallback() {
            @Override
            public void onSuccess(int requestId, Object result) {
                Logger.info("DeviceWiper", "device wiped, reason " + reason);
            }

            @Override
            public void onFailure(LanriLorSDKException e) {
                Logger.error("DeviceWiper", "device wipe failed", e);
            }
        }, reason).start();
    }
}
