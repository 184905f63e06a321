package com.lanrilor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands connectivity broadcasts to the listeners registered with {@link NetworkUtility}.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkUtility.notifyNetworkChange(context);
    }
}
