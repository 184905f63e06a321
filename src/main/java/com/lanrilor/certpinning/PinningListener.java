/*
 * Callbacks that PinningTrustManager2 fires after it rejects, accepts or verifies a server's
 * certificate pin.
 */
package com.lanrilor.certpinning;

import java.security.cert.X509Certificate;

interface PinningListener {

    void onPinRejected(String hostname, X509Certificate cert);
    void onPinAccepted(String hostname, X509Certificate cert);
    void onPinVerified();
}
