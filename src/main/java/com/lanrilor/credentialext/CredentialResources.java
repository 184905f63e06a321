/*
 * Holds a fixed integer resource id, assigned once in a static initializer.
 */
package com.lanrilor.credentialext;

public final class CredentialResources {
    public static final class Id {
        public static final int resourceId;

        static {
            resourceId = 2131297238;
        }
    }
}
