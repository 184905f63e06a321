package com.lanrilor.sdk.p2p;

import android.content.Context;

import com.lanrilor.util.PackageAuthorizer;

/**
 * Package checks of the P2P channels: installed (through the app manager's
 * {@link com.lanrilor.bizlib.appmanagement.PackageChecker}) and signed like this app.
 */
public final class PackageChecker {

    private PackageChecker() {
    }

    /** Whether the package is installed. */
    public static boolean checkPackage(Context context, String packageName) {
        return new com.lanrilor.bizlib.appmanagement.PackageChecker(context).isInstalled(packageName);
    }

    /** Whether the package is an installed peer that may share channel data. */
    public static boolean checkPackage(String packageName, Context context) {
        return checkPackage(context, packageName) && isPermitted(packageName, context);
    }

    /** Whether the package is signed with this app's certificate. */
    public static boolean isPermitted(String packageName, Context context) {
        return new PackageAuthorizer().isSignatureAuthorized(packageName, context.getPackageManager());
    }

    /** The package that made the current binder call, or null. */
    public static String getCallingPackage(Context context) {
        return new PackageAuthorizer().getCallingPackage(context);
    }
}
