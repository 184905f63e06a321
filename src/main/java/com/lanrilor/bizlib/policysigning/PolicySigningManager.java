package com.lanrilor.bizlib.policysigning;

/**
 * Holds who the signed policies of this device are issued for: user, group, device, app and
 * console version, and the host or key credentials that the console signs with.
 */
public final class PolicySigningManager {
    private static volatile Object[] identity;

    private PolicySigningManager() {
    }

    public static void initialize(String userName, String groupId, String deviceUid, String packageName,
                                  String consoleVersion, Object signingMaterial) {
        identity = new Object[]{userName, groupId, deviceUid, packageName, consoleVersion, signingMaterial};
    }

}
