/*
 * Turns Java-style escape sequences in a string into the chars they stand for. unescape walks the
 * input, and at each position translateOne offers it to the octal, unicode and lookup translators
 * in that order; the first non-zero count wins and that much input is skipped. If no translator
 * matches, the char is copied unchanged, together with a following low surrogate after a high
 * surrogate. The translator list and lookup map are built once in the static initializer and
 * shared read-only.
 */
package com.lanrilor.util.escape;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class StringUnescaper {
    private static final Map<CharSequence, CharSequence> escapeMap;
    private static final List<Translator> translators;

    static {
        Map<CharSequence, CharSequence> mutableMap = new HashMap<CharSequence, CharSequence>();
        mutableMap.put("\\b", "\b");
        mutableMap.put("\\n", "\n");
        mutableMap.put("\\t", "\t");
        mutableMap.put("\\f", "\f");
        mutableMap.put("\\r", "\r");
        mutableMap.put("\\\\", "\\");
        mutableMap.put("\\\"", "\"");
        mutableMap.put("\\\'", "\'");
        // The lone-backslash key drops a backslash before an unknown char: for "\x" the two-char
        // try fails, "\" matches with "", and 'x' is then copied.
        mutableMap.put("\\", "");
        escapeMap = Collections.unmodifiableMap(mutableMap);

        List<Translator> someTranslators = new ArrayList<Translator>();
        someTranslators.add(new OctalUnescaper());
        someTranslators.add(new UnicodeUnescaper());
        someTranslators.add(new LookupTranslator(escapeMap));
        translators = Collections.unmodifiableList(someTranslators);
    }

    private static int translateOne(String input, int index, Writer writer) throws IOException {
        for (Translator translator : translators) {
            int consumed = translator.translate(input, index, writer);
            if (consumed != 0)
                return consumed;
        }
        return 0;
    }

    private static void translate(String input, Writer writer) throws IOException {
        int pos = 0;
        int len = input.length();
        while (pos < len) {
            int consumed = translateOne(input, pos, writer);
            if (consumed == 0) {
                char c = input.charAt(pos);
                writer.write(c);
                pos++;
                // Copying a surrogate pair together keeps a supplementary char intact when neither
                // half matched a translator.
                if (Character.isHighSurrogate(c) && pos < len) {
                    char high2 = input.charAt(pos);
                    if (Character.isLowSurrogate(high2)) {
                        writer.write(high2);
                        pos++;
                    }
                }
                continue;
            }
            // Advances by the consumed count in code points, each one or two chars, starting from
            // the current position.
            for (int pt = 0; pt < consumed; pt++)
                pos += Character.charCount(Character.codePointAt(input, pos));
        }
    }

    static String unescape(String input) {
        if (input == null)
            return null;
        try {
            // The capacity is only a sizing hint; IllegalArgumentException from UnicodeUnescaper
            // is not caught here and reaches the caller.
            StringWriter writer = new StringWriter(input.length() * 2);
            translate(input, writer);
            return writer.toString();
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Matches the longest map key that starts at the index. Keys are stored as Strings so that
     * lookups by subSequence().toString() hit, and prefixChars rejects non-matching first chars
     * without building substrings.
     */
    private static class LookupTranslator extends Translator {
        private final Map<String, String> lookup;
        private final HashSet<Character> prefixChars;
        private final int minLength;
        private final int maxLength;

        LookupTranslator(Map<CharSequence, CharSequence> lookupMap) {
           if (lookupMap == null)
               throw new InvalidParameterException("lookupMap cannot be null");
           lookup = new HashMap<String, String>();
           prefixChars = new HashSet<Character>();
           int _minLength = Integer.MAX_VALUE;
           int _maxLength = 0;
           for (Map.Entry<CharSequence, CharSequence> pair : lookupMap.entrySet()) {
               lookup.put(((CharSequence)pair.getKey()).toString(), ((CharSequence)pair.getValue()).toString());
               // charAt(0) requires every key to be non-empty.
               prefixChars.add(Character.valueOf((pair.getKey()).charAt(0)));
               int keyLen = ((CharSequence)pair.getKey()).length();
               _minLength = (keyLen < _minLength) ? keyLen : _minLength;
               _maxLength = (keyLen > _maxLength) ? keyLen : _maxLength;
           }
           minLength = _minLength;
           maxLength = _maxLength;
       }

        @Override
        int translate(CharSequence input, int index, Writer out) throws IOException {
            if (!prefixChars.contains(input.charAt(index)))
                return 0;
            int max = maxLength;
            // Near the end of the input the longest try is clamped to the chars that remain; a
            // backslash at the last index tries only length 1.
            if (max + index > input.length())
                max = input.length() - index;
            // Try the longest key first
            while (max >= minLength) {
                CharSequence subSeq = input.subSequence(index, index + max);
                String result = lookup.get(subSeq.toString());
                if (result != null) {
                    out.write(result);
                    return max;
                }
                max--;
            }
            return 0;
        }
    }
}
