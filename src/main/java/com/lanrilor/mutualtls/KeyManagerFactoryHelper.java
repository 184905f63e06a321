/*
 * Turns the client certificates of SDKContext into JSSE key managers for mutual TLS. It asks the
 * context for its ClientTLSKeyStoreProvider, takes that provider's KeyStoreHolder, and initialises
 * a KeyManagerFactory of the platform default algorithm with the holder's store and password. Null
 * is the result in every case where no usable keys exist: no provider, an incomplete holder, or
 * any listed exception, which is logged.
 */
package com.lanrilor.mutualtls;

import android.support.annotation.RestrictTo;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextException;
import com.lanrilor.util.Logger;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class KeyManagerFactoryHelper {

    private static final String TAG = KeyManagerFactoryHelper.class.getSimpleName();

    private KeyManagerFactoryHelper() {
        // hide default constructor
    }

    public static KeyManager[] createKeyManagers(final SDKContext sdkContext) {
        try {
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            final ClientTLSKeyStoreProvider mutualTlsContext = sdkContext.getMutualTls();
            if (mutualTlsContext == null) {
                return null;
            } else {
                final KeyStoreHolder keyStoreHolder = mutualTlsContext.getKeyStoreHolder();
                // A holder emptied by ClientTLSKeyStoreCache.clear has a null store and password,
                // and it falls through to return null here.
                if (keyStoreHolder != null && keyStoreHolder.getKeyStore() != null && keyStoreHolder.getPassword() != null) {
                    kmf.init(keyStoreHolder.getKeyStore(), keyStoreHolder.getPassword());
                    final KeyManager[] keyManagers = kmf.getKeyManagers();
                    // size() counts the store's entries and may throw KeyStoreException, which the
                    // catch below also handles.
                    Logger.info(TAG, "Added " + keyStoreHolder.getKeyStore().size() + " certificates to the key manager factory");
                    return keyManagers;
                }
            }
        } catch (final UnrecoverableEntryException | ClientTLSCertificateStorageException | IOException |
                NoSuchAlgorithmException | CertificateException | KeyStoreException | SDKContextException e) {
            Logger.error(TAG, "Unable to create key manager ", e);
        }
        return null;
    }
}
