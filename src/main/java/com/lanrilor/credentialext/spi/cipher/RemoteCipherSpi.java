/*
 * Cipher engine for RSA/ECB/PKCS1Padding with two paths, chosen in engineInit. With a provider key
 * handle in decrypt mode, input is only buffered, and engineDoFinal sends it over a pipe to the
 * security provider and waits for the callback with the plaintext. Any other key or mode goes to a
 * platform Cipher, and update and doFinal pass straight through to it. engineInit must run before
 * update or doFinal, because it picks the path and clears the buffer.
 */
package com.lanrilor.credentialext.spi.cipher;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.lanrilor.credentialext.CredentialExecutors;
import com.lanrilor.credentialext.ipc.SecurityProviderConnector;
import com.lanrilor.credentialext.ipc.SignatureCallback;
import com.lanrilor.credentialext.spi.PipeWriter;
import com.lanrilor.credentialext.spi.RSAPrivateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.lang.ref.WeakReference;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA decryption with a key that stays in the security provider, sent to it over IPC;
 * encryption with a public key runs locally.
 */
public class RemoteCipherSpi extends CipherSpi {
    /**
     * Weak, so the engine does not keep the context alive; it is read again for each remote
     * decryption.
     */
    private final WeakReference<Context> contextRef;
    private final String serviceName;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * After a successful init exactly one path is set up: local for the platform path, or keyId
     * for the remote one.
     */
    private Cipher local;
    private String keyId;

    public RemoteCipherSpi(Context context, String serviceName) {
        this.contextRef = new WeakReference<>(context);
        this.serviceName = serviceName;
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (!"ECB".equalsIgnoreCase(mode)) {
            throw new NoSuchAlgorithmException("only ECB");
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (!"PKCS1Padding".equalsIgnoreCase(padding)) {
            throw new NoSuchPaddingException("only PKCS1Padding");
        }
    }

    /**
     * Zero, since RSA is not treated as a block cipher here.
     */
    @Override
    protected int engineGetBlockSize() {
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // On the remote path this is the buffered bytes plus the new input, which bounds the
        // plaintext because PKCS#1 plaintext is shorter than its ciphertext; for example, 256
        // buffered bytes and 0 new give 256.
        return local != null ? local.getOutputSize(inputLen) : buffer.size() + inputLen;
    }

    @Override
    protected byte[] engineGetIV() {
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
        // Reset first, so a failed or repeated init never keeps bytes or a key from an earlier
        // use.
        buffer.reset();
        local = null;
        keyId = null;
        // Only the project's handle type in DECRYPT_MODE goes remote; a handle in another mode, or
        // any other key, is tried on the platform cipher.
        if (key instanceof RSAPrivateKey && mode == Cipher.DECRYPT_MODE) {
            keyId = ((RSAPrivateKey) key).getKeyId();
            return;
        }
        try {
            local = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            local.init(mode, key, random);
        } catch (GeneralSecurityException e) {
            // A lookup or init failure becomes InvalidKeyException, the only checked type this
            // method may throw.
            throw new InvalidKeyException("key not usable here", e);
        }
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
        // Parameters are ignored and both overloads end in the same init.
        engineInit(mode, key, random);
    }

    @Override
    protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
        engineInit(mode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int offset, int length) {
        if (local != null) {
            return local.update(input, offset, length);
        }
        buffer.write(input, offset, length);
        // Nothing comes out before doFinal on the remote path, because the remote call is made
        // once, in engineDoFinal, with all the buffered bytes.
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        byte[] out = engineUpdate(input, offset, length);
        // output must have room from outputOffset on; engineGetOutputSize gives the size to
        // reserve.
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int offset, int length) throws BadPaddingException {
        // Cipher.doFinal() with no argument arrives here with null input, so only non-null input
        // is appended.
        if (input != null) {
            engineUpdate(input, offset, length);
        }
        if (local != null) {
            try {
                return local.doFinal();
            } catch (GeneralSecurityException e) {
                // Wrapped as BadPaddingException, the only checked type declared here; initCause
                // keeps the original error.
                throw (BadPaddingException) new BadPaddingException(e.getMessage()).initCause(e);
            }
        }
        return decryptRemotely(buffer.toByteArray());
    }

    @Override
    protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset) throws BadPaddingException {
        byte[] out = engineDoFinal(input, offset, length);
        System.arraycopy(out, 0, output, outputOffset, out.length);
        return out.length;
    }

    /**
     * Blocks the calling thread. It binds and waits up to 10 seconds, then starts a PipeWriter
     * that feeds the write end of a reliable pipe and gives the read end and a callback to the
     * provider. Only then does it write the ciphertext and close the stream, so the provider sees
     * end of input. answer ends up holding the plaintext bytes or the error String, and whichever
     * callback runs first releases the latch.
     */
    private byte[] decryptRemotely(byte[] data) throws BadPaddingException {
        final AtomicReference<Object> answer = new AtomicReference<>();
        final CountDownLatch latch = new CountDownLatch(1);
        SecurityProviderConnector provider = new SecurityProviderConnector(contextRef.get());
        try {
            provider.bind(serviceName);
            provider.waitForBind(10, TimeUnit.SECONDS);
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
            PipedOutputStream out = new PipedOutputStream();
            CredentialExecutors.getExecutor().submit(new PipeWriter(out, pipe[1]));
            provider.decrypt(keyId, pipe[0], new SignatureCallback.SignatureCallbackStub() {
                @Override
                public void onSignature(byte[] plain) {
                    answer.set(plain);
                    latch.countDown();
                }

                @Override
                public void onError(String message) {
                    answer.set(message);
                    latch.countDown();
                }
            });
            out.write(data);
            out.close();
            // Fails if five minutes pass without a callback or if the answer is not bytes; the
            // message then carries the error String, or null after a timeout.
            if (!latch.await(5, TimeUnit.MINUTES) || !(answer.get() instanceof byte[])) {
                throw new BadPaddingException("security provider did not decrypt: " + answer.get());
            }
            return (byte[]) answer.get();
        } catch (IOException | InterruptedException | java.util.concurrent.TimeoutException | android.os.RemoteException e) {
            // Every transport failure, including an interrupted wait, is reported as
            // BadPaddingException with the cause kept.
            throw (BadPaddingException) new BadPaddingException("could not reach security provider").initCause(e);
        } finally {
            // Unbinds on every exit, success or failure.
            provider.unbind();
        }
    }
}
