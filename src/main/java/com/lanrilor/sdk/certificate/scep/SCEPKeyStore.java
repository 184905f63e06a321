package com.lanrilor.sdk.certificate.scep;

import java.security.KeyStore;

/**
 * The PKCS12 key store a SCEP enrollment returned, with the password that opens it.
 */
public class SCEPKeyStore {

    public final KeyStore keyStore;
    public final char[] password;

    public SCEPKeyStore(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }
}
