/*
 * Adapts the support-library fingerprint manager to the dialog. It starts authentication with
 * itself as the callback and relays each result to a FingerprintEventListener. That listener also
 * supplies the context used to open the security settings screen.
 */
package com.lanrilor.login.fingerprint;

import android.content.Intent;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

/* Forwards fingerprint manager callbacks to a FingerprintEventListener. */
public class FingerprintAuthCallback extends FingerprintManagerCompat.AuthenticationCallback
        implements FingerprintAuthenticator {
    private FingerprintEventListener listener;
    protected FingerprintManagerCompat fingerprintManager;

    public FingerprintAuthCallback(FingerprintEventListener listener,
                                   FingerprintManagerCompat fingerprintManager) {
        this.listener = listener;
        this.fingerprintManager = fingerprintManager;
    }

    @Override
    public void startListening() {
        // Authenticates without a crypto object or handler. The CancellationSignal is created on
        // each call and not kept.
        fingerprintManager.authenticate(null /*crypt props*/, 0 /* flags*/,
                new CancellationSignal(), this, null /*handler*/);
    }

    @Override
    public boolean hasEnrolled() {
        return fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public void openSecuritySettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
        // Required because the activity is started from the application context rather than from
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        listener.getAppContext().startActivity(intent);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        listener.onAuthenticationError(errMsgId, errString);
    }

    @Override
    public void onAuthenticationFailed() {
        listener.onAuthenticationFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages take the error path, so the listener displays them the same way as errors.
        listener.onAuthenticationError(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        listener.onAuthenticationSucceeded(result);
    }
}
