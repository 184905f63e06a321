/*
 * Service side of a Binder callback: an object extending Stub is passed to
 * EmailConfiguration.registerCallback, and the email app's calls arrive in onTransact, which
 * checks the interface token and runs the matching method. None of the four methods takes
 * arguments or returns a value, so each call carries only the token.
 */
package com.lanrilor.email.configuration;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback the email app calls when it has handled a configuration.
 */
public interface EmailConfigurationCallback extends IInterface
{
    void onConfigurationLoaded() throws RemoteException;

    void onConfigurationFailed() throws RemoteException;

    void onConfigurationSaved() throws RemoteException;

    void onConfigurationReset() throws RemoteException;

    abstract class Stub extends Binder implements EmailConfigurationCallback
    {
        static final String DESCRIPTOR = "com.lanrilor.email.configuration.EmailConfigurationCallback";
        static final int TRANSACTION_onConfigurationLoaded = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onConfigurationFailed = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onConfigurationSaved = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onConfigurationReset = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub()
        {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
            // when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    // INTERFACE_TRANSACTION only asks for the descriptor, so it is answered
                    // without a token check.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onConfigurationLoaded:
                    // enforceInterface throws a SecurityException when the caller's token is not
                    // this descriptor, before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    onConfigurationLoaded();
                    break;
                case TRANSACTION_onConfigurationFailed:
                    data.enforceInterface(DESCRIPTOR);
                    onConfigurationFailed();
                    break;
                case TRANSACTION_onConfigurationSaved:
                    data.enforceInterface(DESCRIPTOR);
                    onConfigurationSaved();
                    break;
                case TRANSACTION_onConfigurationReset:
                    data.enforceInterface(DESCRIPTOR);
                    onConfigurationReset();
                    break;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // reply is null for one-way calls; otherwise a no-exception header is written so the
            // caller's readException passes.
            if (reply != null)
            {
                reply.writeNoException();
            }
            return true;
        }
    }
}
