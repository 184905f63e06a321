/*
 * Defines a one-call binder callback and its Stub, which carry that call across processes through
 * BinderCalls. asInterface returns the local object when the binder lives in this process and a
 * reflective proxy otherwise. onTransact hands each incoming call to BinderCalls, which invokes
 * onCertificatesReceived on this object.
 */
package com.lanrilor.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Binder callback that an SDK app hands to the anchor app with a certificate request; the anchor
 * calls it back with the certificates (null when it has none).
 */
public interface CertificateReceiver extends IInterface {

    void onCertificatesReceived(List<CertificateDefinition> certificates) throws RemoteException;

    /** Local side of the callback. */
    abstract class Stub extends Binder implements CertificateReceiver {
        private static final String DESCRIPTOR = "com.lanrilor.sdk.CertificateReceiver";
        /**
         * Holds a single entry, because asBinder is declared by IInterface and left out, so the
         * callback always arrives as FIRST_CALL_TRANSACTION.
         */
        private static final Method[] METHODS = BinderCalls.methodsOf(CertificateReceiver.class);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static CertificateReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CertificateReceiver) {
                return (CertificateReceiver) local;
            }
            return BinderCalls.proxy(CertificateReceiver.class, DESCRIPTOR, METHODS, obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before BinderCalls is asked, since BinderCalls maps
            // only call codes.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            return BinderCalls.onTransact(this, DESCRIPTOR, METHODS, code, data, reply)
                    || super.onTransact(code, data, reply, flags);
        }
    }
}
