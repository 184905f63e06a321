/*
 * Operations the fingerprint dialog needs from an authentication backend.
 */
package com.lanrilor.login.fingerprint;

public interface FingerprintAuthenticator {

    void startListening();

    boolean hasEnrolled();

    void openSecuritySettings();
}
