package com.lanrilor.keymanagement.unifiedpin.store;

import android.os.Bundle;

import com.lanrilor.login.ui.jsonmodel.AuthMetaData;

/**
 * App State support
 */
public interface TokenCrypto {

    boolean isEp1Valid();
    boolean isReady();
    boolean hasToken();
    boolean isLocked();
    void saveToken(TokenBase mTokenData);
    void reset();
    boolean verifyCredentials(byte[] rs1, String username, String password);
    byte[] decodeBase64(String encoded);
    byte[] signToken(TokenBase token);
    byte[] encryptBytes(byte[] data);
    byte[] decryptBytes(byte[] data);
    byte[] encryptToken(TokenBase mTokenData);
    byte[] decryptToken(TokenBase mTokenData);
    byte[] getSalt();
    Bundle createBundle(byte[] rs1, AuthMetaData authCookie, boolean escrowed);
    /**
     * Callers read the "token_key" sub-bundle from the result and, when escrowed is true, the
     * "escrow_key" byte array.
     */
    Bundle createBundleWithSalt(byte[] rs1, byte[] salt, AuthMetaData authCookie, boolean escrowed);
    TokenSettings getSettings();
    Status getStatus();

    /** State of the pin data handed to peers over the p2p channels. */
    interface Status {
        /** Set when a peer has been given this app's pin data. */
        void setRequestPending(boolean pending);
    }

}
