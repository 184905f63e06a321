/*
 * Key store engine over an in-memory PKCS12 KeyStore. engineLoad creates the store and fills it
 * from the caller's stream or, when that is null, from a blob queried from a content provider
 * under the given authority. Every other method forwards to that store. Lookups wrap the store's
 * KeyStoreException in IllegalStateException, while setters and deletes pass it on because their
 * signatures declare it.
 */
package com.lanrilor.credentialext.spi.keystore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.credentialext.CredentialResources;
import com.lanrilor.credentialext.KeyStoreType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * A key store of one derived credential type: on load it reads the PKCS12 of that type from the
 * credential provider (content://authority/key_store/type-name) and serves its entries.
 */
public class KeyStoreSpiBase extends KeyStoreSpi {
    private final Context context;
    private final KeyStoreType type;
    /**
     * Content provider authority that readPkcs12 queries; subclasses pass their service name here.
     */
    private final String authority;
    /**
     * Null until engineLoad runs. It is assigned before loading, so after a failed load it holds
     * an uninitialized KeyStore whose calls throw KeyStoreException.
     */
    private KeyStore store;

    public KeyStoreSpiBase(Context context, KeyStoreType type) {
        // The authority is read from a string resource of the context.
        this(context, type, context.getString(CredentialResources.Id.resourceId));
    }

    protected KeyStoreSpiBase(Context context, KeyStoreType type, String authority) {
        this.context = context;
        this.type = type;
        this.authority = authority;
    }

    private byte[] readPkcs12() {
        // The path is key_store followed by the enum constant name, so type SIGNATURE queries
        // key_store/SIGNATURE; appendPath encodes the name, appendEncodedPath does not.
        Uri uri = new Uri.Builder().scheme("content").authority(authority)
                .appendEncodedPath("key_store").appendPath(type.name()).build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // Takes the blob in column 0 of the first row, or null when there is no cursor or no
            // row; try-with-resources closes the cursor.
            return cursor != null && cursor.moveToFirst() ? cursor.getBlob(0) : null;
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            // A new store on each load, so entries set before a reload are dropped.
            store = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            throw new NoSuchAlgorithmException(e);
        }
        // The provider is queried only when no stream is given; a given stream is used as it is.
        byte[] pkcs12 = stream == null ? readPkcs12() : null;
        // With neither stream nor blob, load(null, password) gives an empty, usable store; the
        // password applies to whichever source is loaded.
        store.load(pkcs12 != null ? new ByteArrayInputStream(pkcs12) : stream, password);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        try {
            store.store(stream, password);
        } catch (KeyStoreException e) {
            // Becomes IOException because this signature does not declare KeyStoreException.
            throw new IOException(e);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return store.getKey(alias, password);
        } catch (KeyStoreException e) {
            // The store throws KeyStoreException only when not loaded, and this signature cannot
            // declare it; the lookups below do the same.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            return store.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            return store.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            return store.getCreationDate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // Passes KeyStoreException on; setters change only the in-memory store.
        store.setKeyEntry(alias, key, password, chain);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        store.setKeyEntry(alias, key, chain);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        store.setCertificateEntry(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        store.deleteEntry(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        try {
            return store.aliases();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        try {
            return store.containsAlias(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int engineSize() {
        try {
            return store.size();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        try {
            return store.isKeyEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        try {
            return store.isCertificateEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return store.getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
