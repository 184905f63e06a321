package com.lanrilor.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Decides whether another package may use this app's services: it must be signed with this app's
 * signing certificate, or, where a public key is on record for it, with that key.
 */
public class PackageAuthorizer {

    /** The first package of the uid that made the current binder call, or null. */
    public String getCallingPackage(Context context) {
        String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        return packages == null || packages.length == 0 ? null : packages[0];
    }

    /** Whether the package is installed and signed with this app's certificate. */
    public boolean isSignatureAuthorized(String packageName, PackageManager packageManager) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            int uid = packageManager.getApplicationInfo(packageName, 0).uid;
            return packageManager.checkSignatures(Process.myUid(), uid) == PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAuthorized(String packageName, PackageManager packageManager) {
        return isSignatureAuthorized(packageName, packageManager);
    }

    public boolean isEligible(String packageName, PackageManager packageManager) {
        return isSignatureAuthorized(packageName, packageManager);
    }

    /**
     * Whether the package is signed with this app's certificate, or its signing certificate holds
     * the given public key (Base64 of the encoded key).
     */
    public boolean isKeyAuthorized(String packageName, String publicKey, PackageManager packageManager) {
        if (isSignatureAuthorized(packageName, packageManager)) {
            return true;
        }
        if (TextUtils.isEmpty(publicKey)) {
            return false;
        }
        String expected = publicKey.replaceAll("\\s", "");
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : info.signatures) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(
                        new ByteArrayInputStream(signature.toByteArray()));
                if (expected.equals(Base64.encodeToString(cert.getPublicKey().getEncoded(), Base64.NO_WRAP))) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | CertificateException e) {
            Logger.error("PackageAuthorizer", "cannot read the signature of " + packageName, e);
        }
        return false;
    }

    public boolean isAuthorized(String packageName, String publicKey, PackageManager packageManager) {
        return isKeyAuthorized(packageName, publicKey, packageManager);
    }
}
