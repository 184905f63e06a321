package com.lanrilor.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Identifies the caller of a provider and decides whether it may read or write: this app itself,
 * or a package signed with this app's certificate.
 */
public class CallerVerifier {

    private final PackageAuthorizer authorizer = new PackageAuthorizer();

    /** The package of the current binder caller, or null. */
    public String getCallerId(Context context) {
        return authorizer.getCallingPackage(context);
    }

    public boolean isAuthorized(String callerId, PackageManager packageManager, Context context) {
        if (callerId == null) {
            return false;
        }
        return callerId.equals(context.getPackageName()) || authorizer.isSignatureAuthorized(callerId, packageManager);
    }
}
