/*
 * checkSignatures(int, int) compares the first package registered for each uid through the
 * package-name overload. It gives SIGNATURE_UNKNOWN_PACKAGE when either uid has none. install
 * supplies both packages and their signatures.
 */
package com.lanrilor.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric answers SIGNATURE_MATCH for any two uids; this compares the signatures of their
 * packages as Android does.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class UidSignatures extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected int checkSignatures(int uid1, int uid2) {
        String[] first = getPackagesForUid(uid1);
        String[] second = getPackagesForUid(uid2);
        // Only the first package of a shared uid is compared: uid 10123 mapped to com.other.app
        // signed 0102030405, checked against this app signed 0a0b0c0d, is a mismatch.
        return first == null || second == null ? PackageManager.SIGNATURE_UNKNOWN_PACKAGE
                : checkSignatures(first[0], second[0]);
    }

    /** Signs this app with the signature and installs the package under the uid, signed with its own. */
    public static void install(String packageName, int uid, String signature, String ownSignature) {
        Application app = RuntimeEnvironment.getApplication();
        // Overwrites this app's signatures on each call, so the latest ownSignature wins.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(ownSignature)};
        // Maps the test process uid to this app so a check against Process.myUid() finds a
        // package.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(app.getPackageManager()).installPackage(info);
        // Without this the uid maps to no package and checks against it report an unknown package.
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, packageName);
    }
}
