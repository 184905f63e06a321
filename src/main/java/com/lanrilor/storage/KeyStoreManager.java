package com.lanrilor.storage;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.json.JSONObject;

/**
 * Entries in one key store, addressed by alias. loadKeyStore takes the password that unlocks the
 * store.
 */
public interface KeyStoreManager {

    /**
     * Loads the keystore using the provided password.
     *
     * @param password Password for keystore
     * @return The keystore when using the given password to unlock it
     * @throws CertificateException
     * @throws KeyStoreException
     */
    KeyStore loadKeyStore(final String password) throws CertificateException, KeyStoreException;

    /**
     * Returns the certificate for the entry having the specified alias
     *
     * @param alias The certificate alias to search for in the keystore
     * @return The certificate for the entry having the specified alias
     */
    X509Certificate getCertificate(final String alias);

    /**
     * Deletes an existing Keystore Entry according to the alias
     *
     * @param alias The certificate alias to search for in the keystore
     */
    boolean deleteEntry(final String alias);

    /**
     * Checks whether an entry exists according to the alias.
     *
     * @param alias The certificate alias to search for in the keystore
     */
    boolean hasEntry(final String alias);

    /**
     * Stores the JSON data in the Keystore.
     *
     * @param alias The certificate alias to be stored
     * @param jsonObject A JSONObject with the JSON data
     */
    void storeJsonData(String alias, JSONObject jsonObject);

    /**
     * A very simple callback method for when the Keystore has been updated.
     */
    interface KeyStoreCallback {

        /**
         * Called with the alias of the entry that changed.
         */
        void onEntryUpdated(final String alias);
    }
}
