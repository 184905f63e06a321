package com.lanrilor.util.escape;

import java.io.IOException;
import java.io.Writer;

final class UnicodeUnescaper extends Translator {
    @Override
    int translate(CharSequence input, int index, Writer out) throws IOException {
        if (input.charAt(index) != '\\' || index + 1 >= input.length() || input.charAt(index + 1) != 'u')
            return 0;
        int option = 2;
        while (index + option < input.length() && input.charAt(index + option) == 'u')
            option++;
        if (index + option < input.length() && input.charAt(index + option) == '+')
            option++;
        // Exactly four hex digits must follow; a short tail throws rather than being copied
        // through.
        if (index + option + 4 > input.length())
            throw new IllegalArgumentException("Less than 4 hex digits in unicode value: '" + input.subSequence(index, input.length()) + "' due to end of CharSequence");
        CharSequence hex = input.subSequence(index + option, index + option + 4);
        try {
            int value = Integer.parseInt(hex.toString(), 16);
            out.write((char)value);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Unable to parse unicode value: " + hex, nfe);
        }
        return option + 4;
    }
}
