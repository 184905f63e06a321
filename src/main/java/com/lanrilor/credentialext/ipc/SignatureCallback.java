/*
 * Binder interface through which the security provider returns either result bytes or an error
 * message for one request. SignatureCallbackStub is the receiving end: it unpacks each incoming
 * transaction by its code and calls the matching abstract method, which a subclass implements.
 */
package com.lanrilor.credentialext.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The answer of the security provider to a signature or decryption request, over binder. */
public interface SignatureCallback extends IInterface {
    String DESCRIPTOR = "com.lanrilor.credentialext.ipc.SignatureCallback";
    int TRANSACTION_ON_SIGNATURE = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_ON_ERROR = IBinder.FIRST_CALL_TRANSACTION + 1;

    void onSignature(byte[] signature) throws RemoteException;

    void onError(String message) throws RemoteException;

    /** The local end that the provider calls back. */
    abstract class SignatureCallbackStub extends Binder implements SignatureCallback {
        public SignatureCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each payload is read only after enforceInterface accepts the DESCRIPTOR token, so
            // both sides must use the same string and codes. Other codes go to Binder's default
            // handling, and nothing is written to reply.
            switch (code) {
                case TRANSACTION_ON_SIGNATURE:
                    data.enforceInterface(DESCRIPTOR);
                    onSignature(data.createByteArray());
                    return true;
                case TRANSACTION_ON_ERROR:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readString());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
