/*
 * Decodes a string holding %uXXXX, %XX and backslash escapes by running three stages in a fixed
 * order.
 */
package com.lanrilor.util.escape;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PercentUnicodeUnescaper {

    private static String escapeRegex = "%u[0-9A-F]{4}";
    private static Pattern pattern = Pattern.compile(escapeRegex, Pattern.CASE_INSENSITIVE);

    public static String decode(String str) {
        return StringUnescaper.unescape(Uri.decode(convertPercentUnicode(str)));
    }

    // Rewrites every %uXXXX sequence as \\uXXXX
    public static String convertPercentUnicode(String str) {
        Matcher matcher = pattern.matcher(str);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            matcher.appendReplacement(sb, "\\\\" + matcher.group().substring(1));
        }

        matcher.appendTail(sb);

        return sb.toString();
    }
}
