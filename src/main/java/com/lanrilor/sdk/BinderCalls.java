package com.lanrilor.sdk;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Carries the calls of a binder interface across processes for its Stub and proxy: a call is the
 * transaction FIRST_CALL_TRANSACTION + its index in the sorted list of the interface's methods,
 * its arguments and result go as Parcel values, and interface arguments go as their binders.
 */
final class BinderCalls {

    private BinderCalls() {
    }

    /** The interface's calls in a fixed order that both sides compute alike. */
    static Method[] methodsOf(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (method.getDeclaringClass() != IInterface.class) {
                methods.add(method);
            }
        }
        Collections.sort(methods, new Comparator<Method>() {
            @Override
            public int compare(Method lhs, Method rhs) {
                return lhs.toGenericString().compareTo(rhs.toGenericString());
            }
        });
        return methods.toArray(new Method[0]);
    }

    /** Runs an incoming call on the local object; false when the code is no call of the interface. */
    static boolean onTransact(Object target, String descriptor, Method[] methods, int code, Parcel data, Parcel reply)
            throws RemoteException {
        int index = code - IBinder.FIRST_CALL_TRANSACTION;
        if (index < 0 || index >= methods.length) {
            return false;
        }
        data.enforceInterface(descriptor);
        Method method = methods[index];
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            args[i] = fromParcel(types[i], data.readValue(BinderCalls.class.getClassLoader()));
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RemoteException) {
                throw (RemoteException) cause;
            }
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (reply != null) {
            reply.writeNoException();
            reply.writeValue(toParcel(result));
        }
        return true;
    }

    /** A proxy of the interface that sends each call to the remote binder. */
    static <T> T proxy(final Class<T> type, final String descriptor, final Method[] methods, final IBinder remote) {
        final List<Method> calls = java.util.Arrays.asList(methods);
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == IInterface.class) {
                    return remote;
                }
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        default:
                            return descriptor + ".Proxy[" + remote + "]";
                    }
                }
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(descriptor);
                    if (args != null) {
                        for (Object arg : args) {
                            data.writeValue(toParcel(arg));
                        }
                    }
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION + calls.indexOf(method), data, reply, 0);
                    reply.readException();
                    return fromParcel(method.getReturnType(), reply.readValue(BinderCalls.class.getClassLoader()));
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    private static Object toParcel(Object value) {
        return value instanceof IInterface ? ((IInterface) value).asBinder() : value;
    }

    /** Turns a received binder back into the interface the call declares, through its Stub. */
    private static Object fromParcel(Class<?> type, Object value) {
        if (value instanceof IBinder && IInterface.class.isAssignableFrom(type)) {
            try {
                return Class.forName(type.getName() + "$Stub", true, type.getClassLoader())
                        .getMethod("asInterface", IBinder.class).invoke(null, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return value;
    }
}
