/*
 * Receives notice that a revocation check refused a certificate for the named server.
 */
package com.lanrilor.revocationcheck;

public interface RevocationCallback {
    void onRevocationCheckFailed(String sourceSubject, RevocationCheckResponse response);
}
