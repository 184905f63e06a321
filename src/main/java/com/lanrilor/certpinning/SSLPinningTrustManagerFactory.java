/*
 * Chooses the trust manager for a connection to a host. Pinned host keys are used only when the
 * caller asks for PINNED_HOST_KEYS and the context's pinning settings exist and are enabled; every
 * other case gets the platform's default trust manager.
 */
package com.lanrilor.certpinning;

import com.lanrilor.sdk.context.SDKContext;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/** Chooses the trust manager for a message: pinned host keys when pinning is on, else the system's. */
public class SSLPinningTrustManagerFactory {

    public static TrustManager createTrustManager(SDKContext sdkContext, String host, TrustType trustType) {
        PinningSettings settings = sdkContext.getCertificatePinning();
        if (trustType == TrustType.PINNED_HOST_KEYS && settings != null && settings.isCertificatePinningEnabled()) {
            return new PinningTrustManager2(host, sdkContext);
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted CA store.
            factory.init((KeyStore) null);
            // Takes the first manager the factory returns; failure to build one is rethrown
            // unchecked, since no fallback exists.
            return factory.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new IllegalStateException("no system trust manager", e);
        }
    }
}
