/*
 * Converts char arrays to and from ISO-8859-1 and UTF-8 bytes with fixed charsets, whatever the
 * platform default is.
 */
package com.lanrilor.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Provides static methods for ISO-8859-1 and UTF-8 text conversions.
 */
public class CharsetConverter
{

    public static byte[] encodeLatin1(char[] text)
    {
        Charset latin1 = Charset.forName("ISO-8859-1");
        // Charset.encode replaces characters outside Latin-1 with the charset's replacement byte
        // instead of throwing.
        ByteBuffer buffer = latin1.encode(CharBuffer.wrap(text));
        byte[] encodedBytes = new byte[buffer.limit()];
        buffer.get(encodedBytes);
        return encodedBytes;
    }

    public static char[] decodeLatin1(byte[] text)
    {
        Charset latin1 = Charset.forName("ISO-8859-1");
        CharBuffer buffer = latin1.decode(ByteBuffer.wrap(text));
        char[] decodedChars = new char[buffer.limit()];
        buffer.get(decodedChars);
        return decodedChars;
    }

    /**
     * Encodes chars[] to utf-8 without BOM.
     */
    public static byte[] encodeUtf8(char[] input)
    {
        byte[] result = null;
        if (input != null)
        {
            Charset utf8 = Charset.forName("UTF-8");
            ByteBuffer buffer = utf8.encode(CharBuffer.wrap(input));
            // The buffer's backing array can be longer than the encoded content, so only the first
            // limit() bytes are copied. A null input yields null.
            result = Arrays.copyOf(buffer.array(), buffer.limit());
        }
        return result;
    }
}
