package com.lanrilor.sdk.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for p2p v2 broadcasts; it ignores every intent.
 */
public class P2PReceiverV2 extends BroadcastReceiver
{

    /**
     * Every broadcast is received and dropped without doing any work.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {

    }
}
