/*
 * Each entry is kept as a JSON string in the SDK's secure preferences, under a prefixed alias key.
 * Reading an entry parses that JSON, base64-decodes "Pkcs12", opens it as a PKCS12 store with
 * "Password" and returns its first X.509 certificate. loadKeyStore scans every prefixed key and
 * builds a fresh in-memory store that holds certificates only. Writes and deletes use commit, so
 * they finish before the call returns.
 */
package com.lanrilor.storage;

import android.content.SharedPreferences;
import android.util.Base64;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each entry as the JSON it was stored with (a base64 "Pkcs12" store and its "Password")
 * in the SDK's secure preferences, under its alias.
 */
public class DefaultKeyStoreManager implements KeyStoreManager {

    private static final String TAG = "DefaultKeyStoreManager";
    /**
     * The prefix keeps these entries apart from other secure preference keys. For example, alias
     * "mail" is stored as "keystore_entry_mail", and stripping the prefix gives "mail" back.
     */
    private static final String PREFIX = "keystore_entry_";

    private SharedPreferences preferences() {
        return SDKContextHolder.getInstance().getSecurePreferences();
    }

    /**
     * A store holding the certificates of every kept entry, each under its alias, protected with
     * the given password.
     */
    @Override
    public KeyStore loadKeyStore(String password) throws CertificateException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try {
            // Loading from a null stream initialises an empty store; any failure here is rethrown
            // as a KeyStoreException.
            keyStore.load(null, password == null ? null : password.toCharArray());
        } catch (Exception e) {
            throw new KeyStoreException(e);
        }
        // This works on a snapshot of all keys. Entries whose certificate cannot be read are
        // skipped, and only getCertificate logs them.
        for (String key : preferences().getAll().keySet()) {
            if (key.startsWith(PREFIX)) {
                String alias = key.substring(PREFIX.length());
                X509Certificate certificate = getCertificate(alias);
                if (certificate != null) {
                    // Only the certificate is copied; no private key from the PKCS12 data reaches
                    // this store.
                    keyStore.setCertificateEntry(alias, certificate);
                }
            }
        }
        return keyStore;
    }

    /** The first certificate in the entry's PKCS12 store, or null. */
    @Override
    public X509Certificate getCertificate(String alias) {
        String stored = preferences().getString(PREFIX + alias, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            // A missing "Password" gives an empty password.
            String password = json.optString("Password", "");
            KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
            // A missing "Pkcs12" key makes getString throw a JSONException, which the catch below
            // turns into null.
            pkcs12.load(new ByteArrayInputStream(Base64.decode(json.getString("Pkcs12"), Base64.DEFAULT)),
                    password.toCharArray());
            Enumeration<String> aliases = pkcs12.aliases();
            // The first X.509 certificate in alias enumeration order wins, and certificates of
            // other types are passed over.
            while (aliases.hasMoreElements()) {
                Certificate certificate = pkcs12.getCertificate(aliases.nextElement());
                if (certificate instanceof X509Certificate) {
                    return (X509Certificate) certificate;
                }
            }
        } catch (Exception e) {
            // Bad JSON, bad base64 and a wrong password all end here: they are logged and give
            // null.
            Logger.error(TAG, "could not read the entry " + alias, e);
        }
        return null;
    }

    @Override
    public boolean deleteEntry(String alias) {
        // The result is that of the commit, not whether an entry existed under the alias.
        return preferences().edit().remove(PREFIX + alias).commit();
    }

    @Override
    public boolean hasEntry(String alias) {
        return preferences().contains(PREFIX + alias);
    }

    @Override
    public void storeJsonData(String alias, JSONObject jsonObject) {
        // This replaces any entry under the alias. The JSON is not checked, so getCertificate
        // later expects it to hold "Pkcs12" and "Password", and the commit result is discarded.
        preferences().edit().putString(PREFIX + alias, jsonObject.toString()).commit();
    }
}
