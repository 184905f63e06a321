package com.lanrilor.credentialext.spi.keystore;

import android.content.Context;

import com.lanrilor.credentialext.KeyStoreType;

/** The decryption keys of the security provider, handed out as key handles. */
public class CipherKeyStoreBackend extends SignatureKeyStoreBackend {

    public CipherKeyStoreBackend(Context context, String serviceName) {
        super(context, KeyStoreType.ENCRYPTION, serviceName);
    }
}
