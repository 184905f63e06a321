/*
 * Builds a trust manager that accepts only chains leading to the single CA certificate bundled as
 * an app asset, by loading it into a fresh in-memory KeyStore and initialising the default
 * TrustManagerFactory with that store. Returns the first X509TrustManager the factory yields, or
 * null if there is none; I/O and security failures are rethrown as a RuntimeException.
 */
package com.lanrilor.certpinning;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustServiceHelper {

    static TrustManager createTrustManager() {
        try {
            final KeyStore trustStore;
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream certFile = null;
            Certificate caCertificate;
            try {
                // The asset stream is closed in the finally block even when parsing the
                // certificate fails.
                certFile = SDKContextHolder.getInstance().getContext().getAssets().open("AWTrustServiceRoot.cer");
                caCertificate = cf.generateCertificate(certFile);
                Logger.debug("TrustServiceTrustHelper", "ca=" + ((X509Certificate)caCertificate).getSubjectDN());
            }
            finally {
                if (certFile != null) {
                    certFile.close();
                }
            }

            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty keystore, which has to
            // happen before any entry can be set.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("ca", caCertificate);

            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            // The factory can return several managers, so the loop picks the first one that
            // handles X.509.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return tm;
                }
            }
            return null;
        }
        catch (IOException | GeneralSecurityException e) {
            throw new RuntimeException("failed to create trust store for TrustService", e);
        }
    }
}
