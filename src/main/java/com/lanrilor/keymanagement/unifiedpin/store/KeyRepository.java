package com.lanrilor.keymanagement.unifiedpin.store;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;

/** Reads the keys kept by the pin storage of the app. */
public final class KeyRepository {
    private KeyRepository() {
    }

    /** The escrowed random secret (rs1) of the cached token, or null without one. */
    public static byte[] loadEscrowKey(Context context) {
        TokenBase token = ((UnifiedPinAppContext) context.getApplicationContext()).getPinSettings().getCachedToken();
        return token != null && token.hasRs1() ? token.getRs1() : null;
    }
}
