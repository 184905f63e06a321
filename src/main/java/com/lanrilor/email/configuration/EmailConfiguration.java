/*
 * Client side of a Binder interface to the email app's configuration service: a caller turns an
 * IBinder into an EmailConfiguration with Stub.asInterface and then makes plain method calls. Each
 * Proxy method builds a request parcel with start, which writes the interface token, then appends
 * its arguments and sends the parcel through call. call waits for the reply, rethrows any
 * exception the service reported and hands the reply back for the method to read and recycle. Stub
 * supplies only asInterface and the Proxy, so the service must use the same transaction codes and
 * argument order.
 */
package com.lanrilor.email.configuration;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the email app's configuration service. The client side reaches it through
 * {@link Stub#asInterface}.
 */
public interface EmailConfiguration extends IInterface
{
    void registerCallback(EmailConfigurationCallback callback) throws RemoteException;

    void unregisterCallback(EmailConfigurationCallback callback) throws RemoteException;

    String getProfileName() throws RemoteException;

    void validateConfiguration(EmailContainerConfiguration configuration) throws RemoteException;

    boolean isConfigured() throws RemoteException;

    boolean addAccount(String userName, String password, String serverAddress) throws RemoteException;

    void saveConfiguration(EmailContainerConfiguration configuration) throws RemoteException;

    abstract class Stub extends Binder implements EmailConfiguration
    {
        static final String DESCRIPTOR = "com.lanrilor.email.configuration.EmailConfiguration";
        /**
         * Codes are numbered in declaration order from FIRST_CALL_TRANSACTION, up to
         * FIRST_CALL_TRANSACTION + 6 for saveConfiguration; the service uses the same numbers, so
         * reordering or inserting a constant changes which remote method a call reaches.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getProfileName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_validateConfiguration = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_isConfigured = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_addAccount = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_saveConfiguration = IBinder.FIRST_CALL_TRANSACTION + 6;

        public static EmailConfiguration asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }
            // In the service's own process the binder holds the local object registered under
            // DESCRIPTOR, which is returned directly so calls skip marshalling; any other binder
            // is wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof EmailConfiguration)
            {
                return (EmailConfiguration) local;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements EmailConfiguration
        {
            private final IBinder remote;

            Proxy(IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder()
            {
                return remote;
            }

            /**
             * Sends one call and returns the reply, positioned after the exception header.
             */
            private Parcel call(int code, Parcel data) throws RemoteException
            {
                // Ownership: data is always recycled in the finally block, so callers must not
                // touch it afterwards; the reply is recycled here only when transact or
                // readException throws, otherwise the caller reads its result and recycles it.
                Parcel reply = Parcel.obtain();
                try
                {
                    remote.transact(code, data, reply, 0);
                    // readException consumes the header the service wrote and rethrows an
                    // exception it reported, leaving the read position at the first return value.
                    reply.readException();
                    return reply;
                }
                catch (RemoteException | RuntimeException e)
                {
                    reply.recycle();
                    throw e;
                }
                finally
                {
                    data.recycle();
                }
            }

            private Parcel start()
            {
                Parcel data = Parcel.obtain();
                // The interface token goes first so the receiving side can check it against the
                // same descriptor before reading arguments.
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void registerCallback(EmailConfigurationCallback callback) throws RemoteException
            {
                Parcel data = start();
                // The callback travels as its binder, and null as a null binder; the service calls
                // back through it and can match the same binder again on unregisterCallback.
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, data).recycle();
            }

            @Override
            public void unregisterCallback(EmailConfigurationCallback callback) throws RemoteException
            {
                Parcel data = start();
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_unregisterCallback, data).recycle();
            }

            @Override
            public String getProfileName() throws RemoteException
            {
                Parcel reply = call(TRANSACTION_getProfileName, start());
                String name = reply.readString();
                reply.recycle();
                return name;
            }

            @Override
            public void validateConfiguration(EmailContainerConfiguration configuration) throws RemoteException
            {
                call(TRANSACTION_validateConfiguration, withConfiguration(configuration)).recycle();
            }

            @Override
            public boolean isConfigured() throws RemoteException
            {
                Parcel reply = call(TRANSACTION_isConfigured, start());
                // Booleans cross as an int, and any nonzero value reads as true.
                boolean configured = reply.readInt() != 0;
                reply.recycle();
                return configured;
            }

            @Override
            public boolean addAccount(String userName, String password, String serverAddress) throws RemoteException
            {
                Parcel data = start();
                // The strings are written in parameter order, which the service must read back in
                // the same order.
                data.writeString(userName);
                data.writeString(password);
                data.writeString(serverAddress);
                Parcel reply = call(TRANSACTION_addAccount, data);
                boolean added = reply.readInt() != 0;
                reply.recycle();
                return added;
            }

            @Override
            public void saveConfiguration(EmailContainerConfiguration configuration) throws RemoteException
            {
                call(TRANSACTION_saveConfiguration, withConfiguration(configuration)).recycle();
            }

            private Parcel withConfiguration(EmailContainerConfiguration configuration)
            {
                Parcel data = start();
                if (configuration != null)
                {
                    // A leading int marks presence: 1 followed by the configuration's own parcel
                    // form, or 0 alone for null, so the service can tell a null configuration from
                    // a present one.
                    data.writeInt(1);
                    configuration.writeToParcel(data, 0);
                }
                else
                {
                    data.writeInt(0);
                }
                return data;
            }
        }
    }
}
