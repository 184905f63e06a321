package com.lanrilor.crypto.provider;

import android.content.Context;

import com.lanrilor.crypto.provider.keystore.AwKeyStore;

import java.security.Provider;

/** Serves the app's own key store under the type "AWKeyStore". */
public class AWSecurityProvider extends Provider {

    public AWSecurityProvider(Context context) {
        super("AWSecurityProvider", 1.0, "AW key store");
        AwKeyStore.init(context);
        put("KeyStore.AWKeyStore", AwKeyStore.class.getName());
    }
}
