package com.lanrilor.mutualtls;

/**
 * Implemented by the SDK context's Context. It is called at most once per alias, and only while
 * the cache is loading.
 */
public interface ClientTLSCertificateRotationListener {

        /**
         * This method will notify the app to rotate the certificate
         * @param alias alias of the certificate which needs to be rotated
         * @param state 0-EXPIRED, 1- Certificate is due for rotation
         * @param expirationTime certificate expiry date in ms
         */
        void onCertificateExpiring(String alias, int state, long expirationTime);
    }
