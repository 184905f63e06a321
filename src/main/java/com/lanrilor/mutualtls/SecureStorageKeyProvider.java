/*
 * Supplies the client TLS key store from stored certificate settings. The constructor opens a key
 * store of type "AWKeyStore" and builds a content URI for the ClientTLSAuthStorageSchema table
 * under the app's securepreferences provider. getKeyStoreHolder returns the shared cache's holder
 * while it is valid. Otherwise it queries that URI and has the cache rebuild the holder from the
 * returned rows, with private keys and chains taken from this key store.
 */
package com.lanrilor.mutualtls;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.RestrictTo;

import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.util.Logger;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class SecureStorageKeyProvider implements ClientTLSKeyStoreProvider {

    private static final String TAG = SecureStorageKeyProvider.class.getSimpleName();
    private final Uri schemaUri;
    private final KeyStore keyStore;
    private final ContentResolver contentResolver;
    private final SDKContext sdkContext;

    /**
     * Any failure to get or load the key store is logged and rethrown wrapped, so no provider
     * exists without a loaded store.
     */
    public SecureStorageKeyProvider(final SDKContext sdkContext) throws ClientTLSCertificateStorageException {
        try {
            keyStore = KeyStore.getInstance("AWKeyStore");
            keyStore.load(null);
        } catch (final KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            Logger.error(TAG, "Exception while loading lanrilor keystore", e);
            throw new ClientTLSCertificateStorageException("Exception while loading lanrilor keystore", e);
        }

        final StringBuilder contentAuthority = new StringBuilder();
        contentAuthority.append(sdkContext.getContext().getPackageName()).append(".");
        contentAuthority.append("securepreferences");
        schemaUri = Uri.parse("content://" + contentAuthority.toString()).buildUpon()
                .appendPath("ClientTLSAuthStorageSchema").build();
        this.sdkContext = sdkContext;
        contentResolver = sdkContext.getContext().getContentResolver();
    }

    /**
     * Synchronized on this provider, so two threads sharing it cannot both find the cache stale
     * and load at once.
     */
    @Override
    public synchronized KeyStoreHolder getKeyStoreHolder() throws
            ClientTLSCertificateStorageException, UnrecoverableEntryException, NoSuchAlgorithmException, IOException, CertificateException {
        KeyStoreHolder keyStoreHolder = ClientTLSKeyStoreCache.getInstance(sdkContext).getCachedKeyStoreHolder();
        if (keyStoreHolder == null) {
            // A null projection returns all columns, which loadKeyStoreHolder looks up by name;
            // that method also closes the cursor.
            Cursor cursor = contentResolver.query(schemaUri, null, null, null, null);
            keyStoreHolder = ClientTLSKeyStoreCache.getInstance(sdkContext).loadKeyStoreHolder(cursor, keyStore);
        }
        return keyStoreHolder;
    }
}
