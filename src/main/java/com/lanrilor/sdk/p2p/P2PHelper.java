package com.lanrilor.sdk.p2p;

import android.content.Context;

/**
 * Names the P2P channel that app login fetches details from.
 */
public final class P2PHelper {

    private P2PHelper() {
    }

    /** The key of the master HMAC channel. */
    public static String getP2PDetails(Context context) {
        return MasterHmacChannel.buildChannelKey(context);
    }
}
