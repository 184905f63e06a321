package com.lanrilor.sdk;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.sdk.profile.PasscodePolicy;
import com.lanrilor.workspace.appwrapper.data.AppWrapperContentProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passcode hash and passcode policy of each SDK app, kept in the app wrapper provider's row of the
 * package.
 */
public final class PasscodeStore {

    private static final String WHERE = "packageId = ? ";

    private PasscodeStore() {
    }

    private static ContentResolver resolver() {
        return WorkspaceApp.getAppContext().getContentResolver();
    }

    /** Stored hash for the package, or null when the package has no row. */
    public static String getPasscodeHash(String packageId) {
        Cursor c = resolver().query(AppWrapperContentProvider.appWrapperUri,
                new String[]{"packageId", "column_authentication_passcode_hash"}, WHERE, new String[]{packageId}, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("column_authentication_passcode_hash")) : null;
        } finally {
            c.close();
        }
    }

    /** SHA-256 of the passcode as lower-case hex. */
    public static String hashPasscode(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the hash of the passcode for the package; an empty passcode clears it.
     *
     * @return the number of rows updated
     */
    public static int setPasscodeHash(String passcode, String packageId) {
        ContentValues values = new ContentValues();
        values.put("column_authentication_passcode_hash", passcode.length() == 0 ? "" : hashPasscode(passcode));
        return resolver().update(AppWrapperContentProvider.appWrapperUri, values, WHERE, new String[]{packageId});
    }

    /**
     * A passcode is valid when it has at least minLength characters and at least minComplexity
     * characters that are neither letters nor digits.
     */
    public static boolean isValidPasscode(String passcode, int minLength, int minComplexity) {
        if (passcode == null || passcode.length() < minLength) {
            return false;
        }
        int complex = 0;
        for (int i = 0; i < passcode.length(); i++) {
            if (!Character.isLetterOrDigit(passcode.charAt(i))) {
                complex++;
            }
        }
        return complex >= minComplexity;
    }

    /** Passcode type of the package when a passcode is required, else 0. */
    public static int getAuthType(String packageId) {
        Cursor c = resolver().query(AppWrapperContentProvider.appWrapperUri,
                new String[]{"packageId", "column_authentication_passcode_required", "column_authentication_passcode_type"},
                WHERE, new String[]{packageId}, null);
        if (c == null) {
            return 0;
        }
        try {
            if (!c.moveToFirst() || c.getInt(c.getColumnIndex("column_authentication_passcode_required")) == 0) {
                return 0;
            }
            return c.getInt(c.getColumnIndex("column_authentication_passcode_type"));
        } finally {
            c.close();
        }
    }

    /** Passcode policy of the package, or null when the package has no row. */
    public static PasscodePolicy getPasscodePolicy(String packageId) {
        Cursor c = resolver().query(AppWrapperContentProvider.appWrapperUri,
                new String[]{"packageId", "column_authentication_passcode_type", "column_authentication_passcode_length",
                        "column_auth_pcode_min_clex", "auth_max_passcode_age", "auth_passcode_history", "maxFailedAttempts",
                        "timeoutPeriod"},
                WHERE, new String[]{packageId}, null);
        if (c == null) {
            return null;
        }
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            PasscodePolicy policy = new PasscodePolicy();
            policy.passcodeType = c.getInt(c.getColumnIndex("column_authentication_passcode_type"));
            policy.passcodeLength = c.getInt(c.getColumnIndex("column_authentication_passcode_length"));
            policy.minComplexity = c.getInt(c.getColumnIndex("column_auth_pcode_min_clex"));
            policy.maxPasscodeAge = c.getInt(c.getColumnIndex("auth_max_passcode_age"));
            policy.passcodeHistory = c.getInt(c.getColumnIndex("auth_passcode_history"));
            policy.maxFailedAttempts = c.getInt(c.getColumnIndex("maxFailedAttempts"));
            policy.timeoutPeriod = c.getInt(c.getColumnIndex("timeoutPeriod"));
            return policy;
        } finally {
            c.close();
        }
    }
}
