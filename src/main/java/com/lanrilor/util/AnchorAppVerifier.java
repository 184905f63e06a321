package com.lanrilor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

/**
 * Checks that an anchor app is signed with one of the trusted certificates.
 */
public final class AnchorAppVerifier {

    private AnchorAppVerifier() {
    }

    /**
     * Whether the installed package carries a signing certificate whose Base64 DER encoding is one
     * of the trusted ones.
     */
    public static boolean verifySignatures(String packageName, Context context, String[] trustedCertificates) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (info.signatures == null) {
                return false;
            }
            for (Signature signature : info.signatures) {
                String encoded = Base64.encodeToString(signature.toByteArray(), Base64.NO_WRAP);
                for (String trusted : trustedCertificates) {
                    if (encoded.equals(trusted)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug("AnchorAppVerifier", packageName + " is not installed");
        }
        return false;
    }
}
