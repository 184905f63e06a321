/*
 * Contract for one escape decoder: write the decoded output and return the chars consumed, or 0 if
 * nothing matched.
 */
package com.lanrilor.util.escape;

import java.io.IOException;
import java.io.Writer;

abstract class Translator {
    abstract int translate(CharSequence input, int index, Writer out) throws IOException;
}
