/*
 * Checks the SDK service as another app reaches it over the binder. bind() resolves whichever
 * service answers the SDK action, creates and binds it under Robolectric, and wraps the binder so
 * asInterface must return a proxy instead of the service object. callerIs sets the calling uid and
 * the package signatures that hasAPIPermission compares through the UidSignatures shadow.
 */
package com.lanrilor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import com.lanrilor.test.UidSignatures;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UidSignatures.class)
public class LanriLorSDKServiceTest {
    /**
     * callerIs installs the caller's package under this uid; anUnknownCallerIsRefused uses the
     * next uid, under which no package is registered.
     */
    private static final int CALLER_UID = 10123;
    /**
     * callerIs signs this app with this value every time, so only a caller given the same string
     * matches.
     */
    private static final String OWN_SIGNATURE = "0a0b0c0d";

    /** Binds the service that answers the SDK action, as SDK apps find it, and views its binder as a remote one. */
    private static ILanriLorSDKService bind() throws Exception {
        Intent intent = new Intent("com.lanrilor.sdk.ILanriLorSDKService");
        // resolveService returns null when no service answers the action, so a missing declaration
        // fails here with a NullPointerException.
        ServiceInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo;
        intent.setClassName(found.packageName, found.name);
        // create() runs the service's onCreate before onBind; asSubclass fails at once if the
        // resolved class is not a Service.
        final IBinder binder = Robolectric.buildService(Class.forName(found.name).asSubclass(Service.class), intent)
                .create().get().onBind(intent);
        assertNotNull(binder);
        IBinder remote = (IBinder) Proxy.newProxyInstance(IBinder.class.getClassLoader(), new Class<?>[]{IBinder.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Null from queryLocalInterface keeps asInterface from returning the
                        // service object; other IBinder methods, such as transact, reach the real
                        // binder unchanged.
                        return method.getName().equals("queryLocalInterface") ? null : method.invoke(binder, args);
                    }
                });
        ILanriLorSDKService service = ILanriLorSDKService.Stub.asInterface(remote);
        assertTrue(Proxy.isProxyClass(service.getClass()));
        return service;
    }

    private static void callerIs(String packageName, String signature) {
        UidSignatures.install(packageName, CALLER_UID, signature, OWN_SIGNATURE);
        ShadowBinder.setCallingUid(CALLER_UID);
    }

    @Test
    public void anotherAppGetsTheVersionAndStatusThroughTheBinder() throws Exception {
        ILanriLorSDKService service = bind();
        assertEquals(6, service.getAPIVersion());
        assertEquals(0, service.isEnrolled());
        assertEquals("LanriLorSDKException Device not enrolled", service.getServerName());
        assertEquals("{\"enrolled\":false}", service.getAnchorAppStatusJson());
        assertEquals(-3, service.validatePasscode(""));
    }

    @Test
    public void aCallerSignedWithAnotherCertificateIsRefused() throws Exception {
        callerIs("com.other.app", "0102030405");
        assertFalse(bind().hasAPIPermission());
    }

    @Test
    public void aCallerSignedWithThisAppsCertificateIsAllowed() throws Exception {
        callerIs("com.other.app", OWN_SIGNATURE);
        assertTrue(bind().hasAPIPermission());
    }

    @Test
    public void anUnknownCallerIsRefused() throws Exception {
        // No callerIs here, so the calling uid maps to no package and the signature check cannot
        // match.
        ShadowBinder.setCallingUid(CALLER_UID + 1);
        assertFalse(bind().hasAPIPermission());
    }
}
