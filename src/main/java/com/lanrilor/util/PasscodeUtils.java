package com.lanrilor.util;

/**
 * Passcode checks.
 */
public final class PasscodeUtils {

    private PasscodeUtils() {
    }

    /**
     * Whether the passcode is a simple value: one character repeated ("1111") or a run that
     * steps up or down by one ("1234", "dcba"). Passcodes shorter than two characters count as
     * simple.
     */
    public static boolean isValid(char[] passcode) {
        if (passcode == null || passcode.length < 2) {
            return true;
        }
        int step = passcode[1] - passcode[0];
        if (step < -1 || step > 1) {
            return false;
        }
        for (int i = 2; i < passcode.length; i++) {
            if (passcode[i] - passcode[i - 1] != step) {
                return false;
            }
        }
        return true;
    }
}
