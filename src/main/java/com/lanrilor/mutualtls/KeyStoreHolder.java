/*
 * A mutable pair of a key store and the single password that protects both the store and each key
 * entry in it. ClientTLSKeyStoreCache nulls both fields when it clears, so holders handed out
 * earlier become empty.
 */
package com.lanrilor.mutualtls;

import android.support.annotation.RestrictTo;

import java.security.KeyStore;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class KeyStoreHolder {

    private KeyStore keyStore;
    private char[] password;

    public KeyStoreHolder(final KeyStore keyStore, final char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public char[] getPassword() {
        return password;
    }
}
