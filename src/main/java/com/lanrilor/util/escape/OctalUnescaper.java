/*
 * Decodes a backslash followed by one to three octal digits into a single char and returns how
 * many input chars it used, or 0 when no such escape starts at the index.
 */
package com.lanrilor.util.escape;

import java.io.IOException;
import java.io.Writer;

final class OctalUnescaper extends Translator {

    private boolean isOctalDigit(char ch) {
        return ch >= '0' && ch <= '7';
    }

    /**
     * A third digit is taken only after a first digit of 0 to 3, so the value never exceeds octal
     * 377 (255); "\477" reads just "47" (39) and returns 3, and the final '7' stays as text.
     */
    private boolean isOctalFirstDigit(char ch) {
        return ch >= '0' && ch <= '3';
    }

    @Override
    int translate(CharSequence input, int index, Writer out) throws IOException {
        int remaining = input.length() - index - 1;
        StringBuilder builder = new StringBuilder();
        int skipAmount = 0;

        if ((input.charAt(index) == '\\') && (remaining > 0) && (isOctalDigit(input.charAt(index + 1)))) {
            int next = index + 1;
            int next2 = index + 2;
            int next3 = index + 3;

            // Default is 1 digit
            builder.append(input.charAt(next));

            // Catch optional second digit
            if ((remaining > 1) && (isOctalDigit(input.charAt(next2)))) {
                builder.append(input.charAt(next2));

                // Catch optional third digit
                // If first digit <= 3 then third digit is allowed
                if ((remaining > 2) && (isOctalFirstDigit(input.charAt(next))) && (isOctalDigit(input.charAt(next3)))) {
                    builder.append(input.charAt(next3));
                }
            }

            // Character building
            char result = (char) Integer.parseInt(builder.toString(), 8);
            out.write(result);

            // We consumed input characters.
            // Return the amount consumed
            skipAmount = (1 + builder.length());

        }

        // Example: "\101" parses as octal 101 = 65, writes 'A' and returns 4.
        return skipAmount;

    }
}
