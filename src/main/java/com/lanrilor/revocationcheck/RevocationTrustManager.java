/*
 * Wraps a platform trust manager for server connections and adds a revocation check after chain
 * validation. checkServerTrusted runs the delegate first, so ordinary trust failures throw before
 * any revocation lookup. When OCSP is enabled and set up, it gets a cached or fresh result from a
 * new checker. If usage is refused, it notifies the callback and throws. Client checks are not
 * supported.
 */
package com.lanrilor.revocationcheck;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class RevocationTrustManager implements X509TrustManager {

    private RevocationCheckManager manager;
    private X509TrustManager delegate;
    private RevocationCallback callback;
    private String serverName;
    
    public RevocationTrustManager(RevocationCheckManager manager, TrustManager delegate, RevocationCallback callback, String serverName) {
        this.manager = manager;
        // The cast throws ClassCastException for a manager that is not an X509TrustManager; null
        // passes through and the delegate step is skipped.
        this.delegate = (X509TrustManager)delegate;
        this.callback = callback;
        this.serverName = serverName;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if(delegate != null) {
            delegate.checkServerTrusted(chain, authType);
        }

        if(manager.isOcspEnabled()) {
            // A new checker per call reloads the config from preferences, so changed settings
            // apply to the next handshake.
            RevocationChecker checker = manager.createChecker();
            RevocationCheckResponse response = checker.getResponse(chain);

            if(!response.getUsagePolicy().isAllowUsage()) {
                // The callback gets the response before the exception aborts the handshake.
                callback.onRevocationCheckFailed(serverName, response);
                throw new CertificateException("Certificate revoked");
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
