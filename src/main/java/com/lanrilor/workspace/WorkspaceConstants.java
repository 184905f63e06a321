/*
 * Int-coded enums for the SSO authentication type and the passcode mode.
 */
package com.lanrilor.workspace;

public class WorkspaceConstants {
    public static enum SSOAuthenticationType {
        OFF(0),
        USERNAME_PASSWORD(1),
        PASSCODE(2),
        UNKNOWN(-1);

        public final int value;

        SSOAuthenticationType(int val) {
            value = val;
        }

        /**
         * Looks up by declaration position, not by value: 0, 1 and 2 give the matching constants,
         * 3 gives UNKNOWN, and values outside 0 to 3 throw ArrayIndexOutOfBoundsException.
         */
        public static SSOAuthenticationType fromValue(int value) {
            return SSOAuthenticationType.values()[value];
        }
    }

    public static enum SSOPasscodeMode {
        DISABLED(0),
        NUMERIC(1),
        ALPHANUMERIC(2),
        UNKNOWN(-1);

        public final int value;

        SSOPasscodeMode(int val) {
            value = val;
        }

        public static SSOPasscodeMode fromValue(int value) {
            return SSOPasscodeMode.values()[value];
        }
    }
}
