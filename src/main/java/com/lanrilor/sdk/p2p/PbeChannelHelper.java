package com.lanrilor.sdk.p2p;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.UnifiedPinKeys;

/**
 * Names the unified pin (PBE) token channel.
 */
public final class PbeChannelHelper {

    private PbeChannelHelper() {
    }

    /** The key of the token channel, or "" when the application has not registered it. */
    public static String getChannelId(Context context) {
        String key = UnifiedPinKeys.buildChannelKey(context);
        return PeerPackages.getChannel(context, key) == null ? "" : key;
    }
}
