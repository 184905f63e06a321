/*
 * Key store engine that forwards each call, unchanged, to one KeyStoreSpiBase. The calls are
 * virtual, so overrides in subclasses such as SignatureKeyStoreBackend decide the result, and one
 * wrapper serves every backend. It holds no state of its own, and the backend's rule that
 * engineLoad comes first applies here too.
 */
package com.lanrilor.credentialext.spi.keystore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/** A key store service that hands every call to its backend. */
public class DelegatingKeyStoreSpi extends KeyStoreSpi {
    /**
     * Never replaced; every method reads it.
     */
    private final KeyStoreSpiBase backend;

    public DelegatingKeyStoreSpi(KeyStoreSpiBase backend) {
        this.backend = backend;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        // With a SignatureKeyStoreBackend or CipherKeyStoreBackend this gives an RSAPrivateKey
        // handle built from the entry's certificate, and the password is not used.
        return backend.engineGetKey(alias, password);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return backend.engineGetCertificateChain(alias);
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return backend.engineGetCertificate(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return backend.engineGetCreationDate(alias);
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        backend.engineSetKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        backend.engineSetKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        backend.engineSetCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        backend.engineDeleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return backend.engineAliases();
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return backend.engineContainsAlias(alias);
    }

    @Override
    public int engineSize() {
        return backend.engineSize();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return backend.engineIsKeyEntry(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return backend.engineIsCertificateEntry(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return backend.engineGetCertificateAlias(cert);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Writes the backend's in-memory store, including entries set after loading.
        backend.engineStore(stream, password);
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Must be the first call, because the backend creates its store only here; with a null
        // stream it fetches the PKCS12 from the content provider.
        backend.engineLoad(stream, password);
    }
}
