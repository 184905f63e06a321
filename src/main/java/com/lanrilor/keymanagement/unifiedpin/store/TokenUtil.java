/*
 * Static helpers for moving tokens to and from Bundles, Base64 coding of token fields, UTC
 * timestamps and zeroizing legacy preference keys. fromBundle accepts current bundles and older
 * ones whose byte fields are Base64 strings, converting the latter before WrappedKeyData reads
 * them.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.ReportAdapterUtil;
import com.lanrilor.util.SecurePreferenceUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class to handle token conversions
 */
public class TokenUtil {
    /**
     * Uses the platform default charset; createEmptyToken passes these bytes as the first
     * WrappedKeyData argument.
     */
    public static final byte[] CLEAR_ACTION_BYTES = "ClearAction".getBytes();

    /**
     * Helper method to render a bundle from a token object that should be able
     * to be stored or sent over a channel.
     *
     * @param token The token object to bundle
     * @return The bundle of the token or null if the token is null
     */
    public static Bundle toBundle(TokenBase token) {
        Bundle bundle = null;
        if (token != null) {
            // The capacity of 12 is only a sizing hint; a Bundle grows as needed.
            bundle = new Bundle(12);
            token.toBundle(bundle);
        }
        return bundle;
    }

    public static TokenBase createEmptyToken() {
        // A marker token with the fixed bytes, the current UTC time so isNewer ranks it above
        // older tokens, and version 2, with every other field null.
        return new WrappedKeyData(CLEAR_ACTION_BYTES, utcNowMillis(), null, null, null, null, null, null, null, 2);
    }

    public static TokenBase fromBundle(Bundle bundle) {
        TokenBase result = null;
        if (bundle != null) {
            // A missing or empty "tk_ver" marks the older format: its "rs1", "pb_salt" and
            // "mk_salt" strings are decoded into the "_v2" byte-array keys, written into the
            // caller's bundle. mk_salt uses unpadded decoding, and a malformed salt throws from
            // decodeBase64 while a bad rs1 only yields null.
            if (TextUtils.isEmpty(bundle.getString("tk_ver"))) {
                bundle.putByteArray("rs1_v2", decodeRs1(bundle.getString("rs1")));
                bundle.putByteArray("pb_salt_v2", decodeBase64(bundle.getString("pb_salt")));
                bundle.putByteArray("mk_salt_v2", decodeBase64Unpadded(bundle.getString("mk_salt")));
                result = new WrappedKeyData(bundle);
            } else {
                result = new WrappedKeyData(bundle);
            }
        }
        return result;
    }

    public static String encodeRs1(byte[] rs1) {
        // DEFAULT flags add line breaks, unlike encodeBase64; an empty array gives an empty
        // string.
        return ByteUtils.isEmpty(rs1) ? "" : Base64.encodeToString(rs1, Base64.DEFAULT);
    }


    public static void removeLegacyKeys(SharedPreferences preferences) throws Throwable {
        // Zeroizes a fixed list of preference keys through SecurePreferenceUtils; any failure
        // propagates as a Throwable.
        SecurePreferenceUtils.zeroizePreferences(
                preferences,
                Arrays.asList(
                        "\u03ba\u03bb\u03b5\u03b9\u03b4\u03af",
                        "\u03ad\u03bd\u03b4\u03b5\u03b9\u03be\u03b7",
                        "\u03ba\u03b1\u03c4\u03b1\u03bd\u03b1\u03bb\u03c9\u03c4\u03ae",
                        "\u03ac\u03bb\u03b1\u03c2",
                        "authType",
                        "Rs1",
                        "~\u03ba\u03bb\u03b5\u03b9\u03b4\u03af~",
                        "~\u03ad\u03bd\u03b4\u03b5\u03b9\u03be\u03b7~"
                )
        );
    }

    public static boolean isNewer(TokenBase a, TokenBase b) {
        // True if either token is null, otherwise only when a is strictly later; equal timestamps,
        // such as 1000 and 1000, give false.
        return b == null || a == null || a.timestamp > b.timestamp;
    }

    public static byte[] decodeRs1(String rs1) {
        byte[] result = null;
        if (!TextUtils.isEmpty(rs1)) {
            // A malformed string is reported and logged and yields null instead of throwing.
            try {
                result = Base64.decode(rs1, Base64.NO_WRAP);
            } catch (IllegalArgumentException e) {
                ReportAdapterUtil.reportErrors(SDKContextHolder.getInstance().getContext(), PreferenceErrorListener.PreferenceErrorCode.DECODE_FAILURE,"RS1 Base64 decode fail ");
                Logger.error("TokenUtil", "RS1 decode fail :" + e.getMessage());
            }
        }
        return result;
    }

    public static byte[] concatBytes(byte[] a, byte[] b) {
        // Returns null if either input is null; for example 3 bytes then 2 bytes give a 5-byte
        // array with a first.
        if (a != null && b != null) {
            byte[] result = new byte[a.length + b.length];
            System.arraycopy(a, 0, result, 0, a.length);
            System.arraycopy(b, 0, result, a.length, b.length);
            return result;
        }
        return null;
    }

    public static long utcNowMillis() {
        // Epoch milliseconds do not depend on the time zone, so this equals the current system
        // time in milliseconds.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Date());
        return calendar.getTimeInMillis();
    }

    public static String encodeBase64(byte[] data) {
        return ByteUtils.isEmpty(data) ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decodeBase64(String encoded) {
        // Unlike decodeRs1, malformed input throws IllegalArgumentException here.
        return TextUtils.isEmpty(encoded) ? null : Base64.decode(encoded, Base64.NO_WRAP);
    }

    public static String encodeBase64Unpadded(byte[] data) {
        return ByteUtils.isEmpty(data) ? "" : Base64.encodeToString(data, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static byte[] decodeBase64Unpadded(String encoded) {
        return TextUtils.isEmpty(encoded) ? null : Base64.decode(encoded, Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
