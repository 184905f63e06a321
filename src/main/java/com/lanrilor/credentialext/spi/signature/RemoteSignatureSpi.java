/*
 * Signing is handed to a SignatureSession. engineInitSign opens the session, each update streams
 * bytes into it, and engineSign waits up to five minutes for the remote result and then releases
 * the session. Verification uses a local Signature created in engineInitVerify and discarded after
 * one verify call. Whichever of session and verifier is non-null receives every update.
 */
package com.lanrilor.credentialext.spi.signature;

import android.content.Context;

import com.lanrilor.credentialext.spi.RSAPrivateKey;

import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.concurrent.TimeUnit;

/**
 * A delegating signature implementation that sends the signature work to the security provider with an IPC
 * call.
 */

public class RemoteSignatureSpi extends SignatureSpi {

    /**
     * Passed to each SignatureSession as the alias used to bind to the security provider.
     */
    private final String keyAlias;
    private final WeakReference<Context> contextRef;
    private Signature verifier;
    private SignatureSession session;

    public RemoteSignatureSpi(Context context, String alias) {
        this.contextRef = new WeakReference<>(context);
        this.keyAlias = alias;
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        // Only the package's RSAPrivateKey supplies the key id that the remote sign call needs.
        if (!(privateKey instanceof RSAPrivateKey)) {
            throw new InvalidKeyException("private key must implement " + RSAPrivateKey.class);
        }

        // Each initSign creates a fresh session; if start throws, the session field still holds
        // the unstarted session.
        session = new SignatureSession(contextRef.get(), keyAlias, ((RSAPrivateKey) privateKey).getKeyId());
        session.start(); // throws InvalidKeyException if things don't go as planned
    }

    @Override
    protected void engineUpdate(byte input) throws SignatureException {
        // The null checks let one update path serve whichever mode was initialized; if both are
        // set, both receive the bytes.
        if (session != null) {
            session.updateByte(input);
        }
        if (verifier != null) {
            verifier.update(input);
        }
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int length) throws SignatureException {
        if (session != null) {
            session.updateBytes(input, offset, length);
        }
        if (verifier != null) {
            verifier.update(input, offset, length);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        try {
            // Setting session to null afterwards, on success or failure, forces a new initSign
            // before the next sign.
            return session.awaitSignature(5, TimeUnit.MINUTES);
        } finally {
            session.release();
            session = null;
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (verifier == null) {
            throw new SignatureException("init verify not called");
        }
        try {
            return verifier.verify(sigBytes);
        } finally {
            // Cleared whether verify returns or throws, so initVerify must be called again before
            // each verification.
            verifier = null;
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        try {
            verifier = Signature.getInstance("");
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException("could not create signature for verify", e);
        }
    }

    @Override
    protected void engineSetParameter(String s, Object o) throws InvalidParameterException {
        // Every parameter is rejected here, and engineGetParameter returns null for any name.
        throw new InvalidParameterException();
    }

    @Override
    protected Object engineGetParameter(String s) throws InvalidParameterException {
        return null;
    }
}
