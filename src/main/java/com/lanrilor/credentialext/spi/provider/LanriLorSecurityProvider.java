/*
 * Registers signature, cipher and two key store services, all built from the single static
 * ProviderConfig. Every nested service calls config.getContext() and config.getServiceName() in
 * its constructor, so config must be non-null before any service is requested. The signature and
 * cipher services are remote SPIs, while the key store services wrap a signature or cipher backend
 * in DelegatingKeyStoreSpi.
 */
package com.lanrilor.credentialext.spi.provider;

import android.content.Context;

import com.lanrilor.credentialext.spi.cipher.RemoteCipherSpi;
import com.lanrilor.credentialext.spi.keystore.CipherKeyStoreBackend;
import com.lanrilor.credentialext.spi.keystore.DelegatingKeyStoreSpi;
import com.lanrilor.credentialext.spi.keystore.SignatureKeyStoreBackend;
import com.lanrilor.credentialext.spi.signature.RemoteSignatureSpi;

import java.security.Provider;

public class LanriLorSecurityProvider extends Provider {
    /**
     * Shared by every service instance and read only at construction, so a replaced config affects
     * only services created afterwards.
     */
    private static ProviderConfig config;

    public LanriLorSecurityProvider() {
        super("LanriLorSecurityProvider", 1.0, "Example Security");
        put("Signature.LanriLorDerivedCredentials", SignatureService.class.getName());
        put("Cipher.LanriLorDerivedCredentials", CipherService.class.getName());
        put("KeyStore.LanriLorDerivedCredentialsSignature", KeyStoreSignatureService.class.getName());
        put("KeyStore.LanriLorDerivedCredentialsCipher", KeyStoreCipherService.class.getName());
    }

    /**
     * getServiceName becomes the alias argument of the remote SPIs; for signing, SignatureSession
     * binds to the provider with it.
     */
    public interface ProviderConfig {
        Context getContext();

        String getServiceName();
    }

    public static class SignatureService extends RemoteSignatureSpi {
        public SignatureService() {
            super(config.getContext(), config.getServiceName());
        }
    }

    public static class CipherService extends RemoteCipherSpi {
        public CipherService() {
            super(config.getContext(), config.getServiceName());
        }
    }

    /**
     * Wraps a new backend per instance, so each KeyStore object gets its own backend built from
     * the config current at creation.
     */
    public static class KeyStoreSignatureService extends DelegatingKeyStoreSpi {
        public KeyStoreSignatureService() {
            super(new SignatureKeyStoreBackend(config.getContext(), config.getServiceName()));
        }
    }

    public static class KeyStoreCipherService extends DelegatingKeyStoreSpi {
        public KeyStoreCipherService() {
            super(new CipherKeyStoreBackend(config.getContext(), config.getServiceName()));
        }
    }
}
