/*
 * Binds a security provider service named as package/class and sends it sign and decrypt requests
 * as one-way Binder transactions. Callers call bind, then waitForBind until the connection
 * callback hands over the binder, then sign or decrypt, and finally unbind. The binder sits in a
 * volatile field so request threads see what the connection callback sets.
 */
package com.lanrilor.credentialext.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Binds the security provider service (named as "package/class") and sends it the requests
 * whose data it reads from a pipe; the answer comes back through a {@link SignatureCallback}.
 */
public class SecurityProviderConnector {
    private static final String DESCRIPTOR = "com.lanrilor.credentialext.ipc.SecurityProvider";
    /**
     * Transaction codes the service tells requests apart by: sign uses the first call code and
     * decrypt the next one.
     */
    private static final int TRANSACTION_SIGN = IBinder.FIRST_CALL_TRANSACTION;
    private static final int TRANSACTION_DECRYPT = IBinder.FIRST_CALL_TRANSACTION + 1;

    private final Context context;
    /**
     * Opened once, by the first onServiceConnected; waitForBind blocks on it.
     */
    private final CountDownLatch bound = new CountDownLatch(1);
    private volatile IBinder service;
    private boolean binding;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = binder;
            bound.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public SecurityProviderConnector(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        return service != null;
    }

    public void bind(String serviceName) {
        ComponentName component = ComponentName.unflattenFromString(serviceName);
        // False when the name does not parse or bindService refuses, so waitForBind fails at once
        // instead of waiting out the timeout.
        binding = component != null
                && context.bindService(new Intent().setComponent(component), connection, Context.BIND_AUTO_CREATE);
    }

    public void waitForBind(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        if (!binding && service == null) {
            throw new TimeoutException("security provider not bound");
        }
        if (!bound.await(timeout, unit)) {
            throw new TimeoutException("security provider did not connect");
        }
    }

    public void sign(String keyId, ParcelFileDescriptor input, SignatureCallback callback) throws RemoteException {
        send(TRANSACTION_SIGN, keyId, input, callback);
    }

    public void decrypt(String keyId, ParcelFileDescriptor input, SignatureCallback callback) throws RemoteException {
        send(TRANSACTION_DECRYPT, keyId, input, callback);
    }

    private void send(int code, String keyId, ParcelFileDescriptor input, SignatureCallback callback) throws RemoteException {
        IBinder binder = service;
        if (binder == null) {
            throw new RemoteException("security provider not connected");
        }
        Parcel data = Parcel.obtain();
        try {
            // The request layout is, in order: interface token, key id, input descriptor, callback
            // binder.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(keyId);
            input.writeToParcel(data, 0);
            data.writeStrongBinder(callback.asBinder());
            // One-way with no reply parcel: transact returns without waiting, and the answer
            // arrives only through the callback.
            binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    public void unbind() {
        // Only unbinds after a successful bind; clearing service makes later sign and decrypt
        // calls throw RemoteException.
        if (binding) {
            binding = false;
            service = null;
            context.unbindService(connection);
        }
    }
}
