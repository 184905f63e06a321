package com.lanrilor.credentialext.spi.keystore;

import android.content.Context;

import com.lanrilor.credentialext.KeyStoreType;
import com.lanrilor.credentialext.spi.RSAPrivateKey;

import java.security.Key;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

/**
 * The signing keys of the security provider named by its authority: each key entry is handed
 * out as an {@link RSAPrivateKey} handle, so that signing goes to the provider.
 */
public class SignatureKeyStoreBackend extends KeyStoreSpiBase {

    public SignatureKeyStoreBackend(Context context, String serviceName) {
        this(context, KeyStoreType.SIGNATURE, serviceName);
    }

    SignatureKeyStoreBackend(Context context, KeyStoreType type, String serviceName) {
        super(context, type, serviceName);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Certificate certificate = engineIsKeyEntry(alias) ? engineGetCertificate(alias) : null;
        if (certificate == null || !(certificate.getPublicKey() instanceof RSAPublicKey)) {
            return null;
        }
        return new RSAPrivateKey(alias, ((RSAPublicKey) certificate.getPublicKey()).getModulus());
    }
}
