/*
 * Stores X.509 certificates in a private SharedPreferences file, each keyed by alias with its DER
 * bytes as Base64 text without line breaks. addCertificate encodes and writes, getCertificates
 * decodes every entry back, and the alias methods read only the keys. Writes use apply, so they
 * show in memory at once and reach disk later.
 */
package com.lanrilor.sdk.certificate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lanrilor.util.Logger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Certificate store kept in the app's private preferences, one DER certificate (Base64) per alias.
 */
public class CertificateStoreImpl implements CertificateStore {

    private final SharedPreferences preferences;

    public CertificateStoreImpl(Context context) {
        // The file name is fixed, so every instance in the app sees the same entries.
        preferences = context.getSharedPreferences("sdk_certificate_store", Context.MODE_PRIVATE);
    }

    @Override
    public List<X509Certificate> getCertificates() {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // The catch sits outside the loop, so one unreadable entry ends it: certificates read
            // before it are returned and the rest are skipped.
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                byte[] der = Base64.decode(String.valueOf(entry.getValue()), Base64.NO_WRAP);
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        } catch (CertificateException | IllegalArgumentException e) {
            Logger.error("CertificateStore", "could not read a stored certificate", e);
        }
        return certificates;
    }

    @Override
    public List<String> getAliases() {
        return new ArrayList<>(preferences.getAll().keySet());
    }

    @Override
    public boolean hasAlias(String alias) {
        return preferences.contains(alias);
    }

    /**
     * @return 0 when the certificate was stored, 1 when the alias already holds it, 2 when it
     * could not be encoded
     */
    @Override
    public int addCertificate(String alias, X509Certificate certificate) {
        String encoded;
        try {
            encoded = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        } catch (CertificateException e) {
            Logger.error("CertificateStore", "could not encode the certificate for " + alias, e);
            return 2;
        }
        // Comparing encodings skips the write when the alias already holds this certificate; a
        // different certificate overwrites the entry and returns 0.
        if (encoded.equals(preferences.getString(alias, null))) {
            return 1;
        }
        preferences.edit().putString(alias, encoded).apply();
        return 0;
    }
}
