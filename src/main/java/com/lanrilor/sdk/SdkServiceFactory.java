/*
 * Builds a java.lang.reflect.Proxy implementing ILanriLorSDKService over an SDKServiceInterface
 * delegate. create resolves every binder method to a delegate method once, up front, into a map
 * keyed by Method. The invocation handler then only reads that map. It sends Object methods
 * straight to the delegate and unwraps InvocationTargetException, so the delegate's own exception
 * reaches the caller.
 */
package com.lanrilor.sdk;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Puts the anchor app's {@link SDKServiceInterface} behind the {@link ILanriLorSDKService} binder
 * interface. A call goes to the delegate's method that {@link #RENAMED} names, else to the one of
 * the same name, with the same parameter and return types. A call the delegate has no
 * counterpart for is not done: it answers SDK_RES_FAIL, false, 0 or null.
 */
final class SdkServiceFactory {

    /** Binder call name, delegate method name. */
    private static final String[][] RENAMED = {
            {"getAuthenticationType", "getAuthenticationType2"},
            {"authenticateUser", "authenticateUser2"},
            {"getPasscodePolicyJson", "getPasscodePolicy2"},
            {"setPasscode", "setPasscode2"},
            {"validatePasscode", "validatePasscode2"},
            {"resetPasscode", "resetPasscode2"},
            {"isCompliant", "isCompliant2"},
            {"getRestrictionPolicyJson", "getRestrictionPolicy2"},
            {"getApplicationProfileJson", "getApplicationProfile2"},
            {"reportAnalytics", "sendAnalytics2"},
            {"createSSOSession", "createSsoSession"},
            {"getSSOGracePeriod", "getSsoGracePeriod"},
            {"getSSORemainingGracePeriod", "getSsoRemainingGracePeriod"},
            {"getAnchorAppStatusJson", "getAnchorAppStatus2"},
            {"getIntegratedAuthenticationProfileJson", "getIntegratedAuthenticationProfile2"},
            {"getLoggingSettingsJson", "getLoggingSettings2"},
            {"getCustomSettings", "getCustomSettings2"},
            {"getSharedDeviceStatusJson", "getDeviceInfo"},
            {"getSessionToken", "getProxyConfiguration"},
            {"setF5SessionToken", "setProxyConfiguration"},
            {"getProfileJsonByType", "getPackageNames"},
            {"getProfileJsonByUuid", "getAppLabel"},
            {"uploadLogs", "writeLog"},
            {"getDeviceLastCheckinTime", "getLastCheckTime"},
            {"getEnrollmentUsername", "getUserName"},
            {"getEnrollmentPassword", "getUserCredential"},
            {"getCertificateDefinition", "getCertificate"},
            {"getSsoState", "getSsoStatus"},
            {"getBundleForKey", "getBundle"},
            {"listEntries", "getPendingList"},
    };

    private SdkServiceFactory() {
    }

    static ILanriLorSDKService create(final SDKServiceInterface delegate, Context context) {
        // Rebuilt on each create call so find can look names up; a binder name listed twice in
        // RENAMED would keep its last pair.
        Map<String, String> renamed = new HashMap<>();
        for (String[] pair : RENAMED) {
            renamed.put(pair[0], pair[1]);
        }
        final Map<Method, Method> targets = new HashMap<>();
        // getMethods also returns methods the interface inherits, so each of them is resolved the
        // same way.
        for (Method method : ILanriLorSDKService.class.getMethods()) {
            // The renamed target is tried first and the same name second. Example:
            // getSSOGracePeriod maps to getSsoGracePeriod, but if the types differ, the fallback
            // looks for getSSOGracePeriod, which SDKServiceInterface does not declare, so the call
            // stays unmapped.
            Method target = find(renamed.get(method.getName()), method);
            if (target == null) {
                target = find(method.getName(), method);
            }
            if (target != null) {
                targets.put(method, target);
            }
        }
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Method target = targets.get(method);
                // getMethods of an interface does not list Object's methods, so they are never in
                // targets; calling them on the delegate gives equals, hashCode and toString real
                // answers instead of the notDone defaults.
                if (target == null && method.getDeclaringClass() == Object.class) {
                    target = method;
                }
                if (target == null) {
                    return notDone(method.getReturnType());
                }
                try {
                    // args is null for a call without parameters, which Method.invoke treats as an
                    // empty argument list.
                    return target.invoke(delegate, args);
                } catch (InvocationTargetException e) {
                    // Rethrowing the cause hands the caller the delegate's RemoteException or
                    // runtime exception rather than the reflection wrapper; a checked exception
                    // the binder method does not declare arrives as UndeclaredThrowableException.
                    throw e.getCause();
                }
            }
        };
        return (ILanriLorSDKService) Proxy.newProxyInstance(ILanriLorSDKService.class.getClassLoader(),
                new Class<?>[]{ILanriLorSDKService.class}, handler);
    }

    /**
     * Exact match: getMethod needs the same parameter classes, and the return type must be
     * identical, not merely assignable, so a binder method returning Integer does not match an int
     * delegate method.
     */
    private static Method find(String name, Method call) {
        if (name == null) {
            return null;
        }
        try {
            Method target = SDKServiceInterface.class.getMethod(name, call.getParameterTypes());
            return target.getReturnType() == call.getReturnType() ? target : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * A primitive return type needs a boxed primitive, because a null returned for it would throw
     * NullPointerException on unboxing; reference and void returns get null.
     */
    private static Object notDone(Class<?> type) {
        if (type == int.class) {
            return SDKStatusCode.SDK_RES_FAIL.getCode();
        } else if (type == boolean.class) {
            return false;
        } else if (type == long.class) {
            return 0L;
        } else if (type == float.class) {
            return 0f;
        }
        return null;
    }
}
