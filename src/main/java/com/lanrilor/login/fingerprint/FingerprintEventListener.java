/*
 * Receives relayed fingerprint results and supplies the application context used to launch system
 * settings.
 */
package com.lanrilor.login.fingerprint;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public interface FingerprintEventListener {

    Context getAppContext();

    void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result);

    void onAuthenticationError(int errMsgId, CharSequence errString);

    void onAuthenticationFailed();
}
