/*
 * Runs one remote signing. start binds to the security provider if it is not connected and waits
 * up to ten seconds. It then opens a pipe and calls the provider's sign with the pipe's read end
 * and a callback. The update methods write into a PipedOutputStream that is given, with the pipe's
 * write end, to an executor task. awaitSignature closes that stream to end the input, waits on a
 * one-count latch that the callback counts down, and then returns the signature or throws the
 * reported error. release closes the stream and unbinds; it runs after awaiting, on update
 * failures through failWithCause, and from finalize.
 */
package com.lanrilor.credentialext.spi.signature;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.credentialext.CredentialExecutors;
import com.lanrilor.credentialext.ipc.SecurityProviderConnector;
import com.lanrilor.credentialext.ipc.SignatureCallback;
import com.lanrilor.credentialext.logging.AppLogger;
import com.lanrilor.credentialext.spi.PipeWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.security.InvalidKeyException;
import java.security.SignatureException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

// Handle the callback/latch/timeout process of remote signature work
class SignatureSession {

    /**
     * Written by the callback and read by the awaiting thread. A success holds (signature, null)
     * and an error holds (null, message); if the callback fires twice, the later call overwrites
     * the earlier one.
     */
    private final AtomicReference<Pair<byte[], String>> response = new AtomicReference<>();
    private final SignatureCallback.SignatureCallbackStub callback;
    private final String keyAlias;
    private final String keyId;
    private SecurityProviderConnector provider;
    private OutputStream output;
    private ParcelFileDescriptor descriptor;
    /**
     * Created in start before sign is called, so a callback that arrives at once still finds a
     * latch to count down.
     */
    private CountDownLatch latch;

    SignatureSession(Context context, String keyAlias, String keyId) {
        this.keyAlias = keyAlias;
        this.provider = new SecurityProviderConnector(context);
        this.keyId = keyId;
        // Each callback stores the response before counting down, so awaitSignature sees the
        // result once await returns.
        this.callback = new SignatureCallback.SignatureCallbackStub() {
            @Override
            public void onSignature(byte[] signature) throws RemoteException {
                response.set(new Pair<>(signature, null));
                latch.countDown();
            }

            @Override
            public void onError(String message) throws RemoteException {
                response.set(new Pair<>(null, message));
                latch.countDown();
            }
        };
    }

    void start() throws InvalidKeyException {
        try {
            // Binds only when not already connected, but waitForBind runs in both cases and waits
            // up to 10 seconds.
            if (!provider.isConnected()) {
                provider.bind(keyAlias);
            }
            provider.waitForBind(10, TimeUnit.SECONDS);
            openPipe();
            latch = new CountDownLatch(1);
            provider.sign(keyId, descriptor, callback);
        } catch (IOException | InterruptedException | TimeoutException | RemoteException e) {
            provider.unbind();
            throw new InvalidKeyException("could not connect to security provider", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void openPipe() throws IOException {
        // createReliablePipe needs API 19, which is why the method is marked KITKAT. pipe[0] is
        // the read end given to the provider, and pipe[1] is the write end.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
        PipedOutputStream out = new PipedOutputStream();
        this.descriptor = pipe[0];
        this.output = out;
        // The PipeWriter task runs on the shared executor with both the stream the update methods
        // write to and the pipe's write end.
        CredentialExecutors.getExecutor().submit(new PipeWriter(out, pipe[1]));

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    void release() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                AppLogger.errorTaggedWithCause("SignatureManager", "exception closing signature output", e);
            }
        }
        provider.unbind();
    }

    void updateByte(byte input) throws SignatureException {
        try {
            output.write(input);
        } catch (IOException e) {
            // The failure unbinds first and is then rethrown as the SignatureException that
            // engineUpdate declares.
            failWithCause("could not update", e);
        }
    }

    void updateBytes(byte[] input, int offset, int length) throws SignatureException {
        try {
            output.write(input, offset, length);
        } catch (IOException e) {
            failWithCause("could not update", e);
        }

    }

    byte[] awaitSignature(int timeout, TimeUnit units) throws SignatureException {
        byte[] signature = null;
        try {
            try {
                // Closing marks the end of the data to be signed. output is nulled even if close
                // fails, so a later release does not close it again.
                output.close();
            } catch (IOException e) {
                failWithCause("could not complete signature check", e);
            } finally {
                output = null;
            }

            // The timeout comes from the caller (five minutes from RemoteSignatureSpi); on expiry
            // fail unbinds and throws.
            if (!latch.await(timeout, units)) {
                fail("timeout while waiting to complete signature check");
            }

            Pair<byte[], String> response = this.response.get();
            // Guards against the latch opening with no stored result.
            if (response == null) {
                throw new SignatureException("no signature response");
            }
            signature = response.first;
            String errorResponse = response.second;

            // Any non-empty message makes the call throw, even if a signature is present; null or
            // "" counts as no error.
            if (!TextUtils.isEmpty(errorResponse)) {
                throw new SignatureException("signature error response: " + errorResponse);
            }

        } catch (InterruptedException e) {
            failWithCause("interrupted while trying to complete signature check", e);
        } finally {
            release();
        }

        return signature;
    }


    private void fail(String message) throws SignatureException {
        failWithCause(message, null);
    }

    /**
     * Unbinds before throwing so a failed step does not leave the connection bound; a null cause
     * gives an exception without a cause.
     */
    private void failWithCause(String message, Throwable cause) throws SignatureException {
        provider.unbind();
        if (cause == null) {
            throw new SignatureException(message);
        } else {
            throw new SignatureException(message, cause);
        }
    }
}
