/*
 * Registers three KeyStore service types on a JCA provider. Each type maps to a nested
 * KeyStoreSpiBase subclass that passes the shared static Context and its own KeyStoreType. The key
 * store password and the configured flag are read from a content provider: the authority comes
 * from a string resource, and each query reads the first column of the first row. setContext must
 * run before any nested key store is built or either query is made, because each of them
 * dereferences contextRef.
 */
package com.lanrilor.credentialext.spi.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.credentialext.CredentialResources;
import com.lanrilor.credentialext.KeyStoreType;
import com.lanrilor.credentialext.spi.keystore.KeyStoreSpiBase;

import java.lang.ref.WeakReference;
import java.security.Provider;

public class DerivedCredentialsKeyStoreProvider extends Provider {
    /**
     * Static and shared by the provider and all three nested key stores. It holds the Context
     * weakly, so get() can return null once the Context is collected. It stays null until
     * setContext is first called.
     */
    private static WeakReference<Context> contextRef;

    public DerivedCredentialsKeyStoreProvider() {
        super("LanriLorKeyStore", 1.0, "Example KeyStore");
        // Each key takes the form "KeyStore.<type>", so KeyStore.getInstance with the part after
        // the dot resolves to the named class, which is built through its no-arg constructor.
        put("KeyStore.LanriLorDerivedCredentialSignature", SignatureKeyStore.class.getName());
        put("KeyStore.LanriLorDerivedCredentialEncryption", EncryptionKeyStore.class.getName());
        put("KeyStore.LanriLorDerivedCredentialAuthentication", AuthenticationKeyStore.class.getName());
    }

    public static void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

	public String getKeyStorePassword() {
        String password = "";
		Cursor cursor = contextRef.get().getContentResolver().query(buildPasswordUri().build(), null, null, null, null);
		// If the query returns a null cursor, the empty-string default is returned.
		if (cursor != null) {
			cursor.moveToFirst();
			password = cursor.getString(0);
			cursor.close();
		}
		return password;
	}

	public boolean isKeyStoreConfigured() {
		int isStoreConfigured = 0;
        Cursor cursor = contextRef.get().getContentResolver().query(buildConfiguredUri().build(), null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			isStoreConfigured = cursor.getInt(0);
			cursor.close();
		}
		// Any positive value in the first column counts as configured; zero, a negative value or a
		// null cursor gives false.
		return isStoreConfigured > 0;
	}

    private static Uri.Builder buildPasswordUri() {
        return new Uri.Builder()
                .scheme("content")
                .authority(contextRef.get().getString(CredentialResources.Id.resourceId))
                .appendEncodedPath("key_store_pwd");
    }

    private static Uri.Builder buildConfiguredUri() {
        return new Uri.Builder()
                .scheme("content")
                .authority(contextRef.get().getString(CredentialResources.Id.resourceId))
                .appendEncodedPath("keystore_configured");
    }

    /**
     * Static nested classes can be instantiated by class name without a provider instance, and
     * each one reads the Context at construction time.
     */
    public static class SignatureKeyStore extends KeyStoreSpiBase {
        public SignatureKeyStore() {
            super(contextRef.get(), KeyStoreType.SIGNATURE);
        }

    }

    public static class EncryptionKeyStore extends KeyStoreSpiBase {
        public EncryptionKeyStore() {
            super(contextRef.get(), KeyStoreType.ENCRYPTION);
        }

    }

    public static class AuthenticationKeyStore extends KeyStoreSpiBase {
        public AuthenticationKeyStore() {
            super(contextRef.get(), KeyStoreType.AUTHENTICATION);
        }
    }
}
