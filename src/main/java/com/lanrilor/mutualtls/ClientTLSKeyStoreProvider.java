/*
 * Supplies the key store and password that KeyManagerFactoryHelper passes to
 * KeyManagerFactory.init; SecureStorageKeyProvider implements it and may return null when nothing
 * is stored.
 */
package com.lanrilor.mutualtls;

import android.support.annotation.RestrictTo;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

public interface ClientTLSKeyStoreProvider {
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    KeyStoreHolder getKeyStoreHolder() throws ClientTLSCertificateStorageException, UnrecoverableEntryException, NoSuchAlgorithmException, IOException, CertificateException;
}
