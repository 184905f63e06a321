/*
 * Defines a Binder interface with two calls, sending a command and asking for the API version,
 * plus the stub and proxy that marshal them. A client passes a bound IBinder to asInterface and
 * gets either an object registered locally for the descriptor or a proxy. The proxy writes the
 * interface token, a presence flag and the request, then transacts. On the service side, a
 * subclass of the stub implements both methods. Its onTransact checks the token, unpacks the
 * request, calls the implementation and writes back a status, a presence flag and the response.
 * Transaction codes 1 and 2 and the field order must match on both sides.
 */
package com.pelrara.android.common.mdm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMdmService extends IInterface
{
    public ICSResponse sendCommand(ICSRequest data) throws RemoteException;

    public int getVersion() throws RemoteException;

    public abstract static class MdmServiceStub extends Binder implements IMdmService
    {
        /**
         * Interface descriptor: the proxy writes it as the token, the stub checks it with
         * enforceInterface, and INTERFACE_TRANSACTION replies with it.
         */
        public static final String KEY = "com.pelrara.android.common.mdm.MDMService";

        static public IMdmService asInterface(IBinder binder)
        {
            if (binder == null)
            {
                return null;
            }

            // If an IMdmService was attached to this binder under the descriptor, it is returned
            // directly and calls skip marshalling; otherwise calls go through a proxy.
            IInterface iface = binder.queryLocalInterface(KEY);

            if ((iface != null) && (iface instanceof IMdmService))
            {
                return (IMdmService) iface;
            }

            return new MdmServiceProxy(binder);
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                    reply.writeString(KEY);
                    return true;

                case 1:
                    data.enforceInterface(KEY);
                    ICSRequest commands = null;

                    // A leading 0 marks a null request, matching the flag the proxy writes; in
                    // that case the implementation receives null.
                    if (data.readInt() != 0)
                    {
                        commands = ICSRequest.CREATOR.createFromParcel(data);
                    }

                    ICSResponse response = sendCommand(commands);
                    // Written before the payload so the proxy's readException finds the status
                    // first.
                    reply.writeNoException();

                    if (response != null)
                    {
                        reply.writeInt(1);
                        response.writeToParcel(reply, 1);
                    }
                    else
                    {
                        reply.writeInt(0);
                    }

                    return true;
                case 2:
                    data.enforceInterface(KEY);
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    return true;
            }

            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class MdmServiceProxy implements IMdmService
        {
            private IBinder remote;

            MdmServiceProxy(IBinder remote)
            {
                this.remote = remote;
            }

            public IBinder asBinder()
            {
                return remote;
            }

            public ICSResponse sendCommand(ICSRequest commands) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ICSResponse result = null;

                try
                {
                    _data.writeInterfaceToken(KEY);

                    if (commands != null)
                    {
                        _data.writeInt(1);
                        commands.writeToParcel(_data, 0);
                    }
                    else
                    {
                        _data.writeInt(0);
                    }

                    // Flags 0 makes this a blocking call; the reply holds the status, a presence
                    // flag, then the response fields.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();

                    if (_reply.readInt() != 0)
                    {
                        result = ICSResponse.CREATOR.createFromParcel(_reply);
                    }
                }
                finally
                {
                    // Both parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return result;
            }

            public int getVersion() throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try
                {
                    _data.writeInterfaceToken(KEY);

                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();

                    return _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}
