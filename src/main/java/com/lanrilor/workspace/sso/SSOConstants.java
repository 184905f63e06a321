/*
 * Maps each SSO screen fragment to a fixed integer code from 0 to 5, with UNKNOWN as -1.
 */
package com.lanrilor.workspace.sso;

public class SSOConstants {

    public static enum SSOFragmentID {
        FRAGMENT_CHANGE_PASSCODE(0),
        FRAGMENT_SET_PASSCODE(1),
        FRAGMENT_ENTER_PASSCODE(2),
        FRAGMENT_USER_AUTHENTICATION(3),
        FRAGMENT_CHANGE_PASSCODE_TIMEOUT(4),
        FRAGMENT_SHOW_MESSAGE(5),
        UNKNOWN(-1);

        public final int value;

        SSOFragmentID(int value) {
            this.value = value;
        }

    }

}
