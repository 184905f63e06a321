/*
 * Static helpers that convert between shorts, byte arrays, char arrays and hex text. The char/byte
 * pair encodes and decodes with the platform default charset. On a coding error they log it and
 * return null, and a null input also gives null; bytesToHex expects a non-null array.
 */
package com.lanrilor.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public final class ByteConverter {

    public static byte[] shortToBytes(short shortValue) {
        byte[] shortBytes16 = new byte[2];

        // Low byte first (little-endian), so 0x1234 gives {0x34, 0x12}.
        shortBytes16[0] = (byte) (shortValue & 0xFF);
        shortBytes16[1] = (byte) ((shortValue >> 8) & 0xFF);

        return shortBytes16;
    }

    public static byte[] reverseBytes(byte[] bytes) {
        byte[] reversed = null;
        if (bytes != null) {
            reversed = new byte[bytes.length];
            int rLength = reversed.length;
            for (int i = bytes.length - 1; i >= 0; i--) {
                // Element i lands at length-1-i, so {1, 2, 3} becomes {3, 2, 1}.
                reversed[rLength - (i + 1)] = bytes[i];
            }
        }

        return reversed;
    }

    public static byte[] charsToBytes(char[] chars) {
        byte[] bytes = null;
        if (chars != null) {
            Charset charset = Charset.defaultCharset();
            CharsetEncoder encoder = charset.newEncoder();
            ByteBuffer outBuffer;
            try {
                // A fresh encoder reports an unmappable character by throwing, which ends in the
                // catch and leaves the result null.
                outBuffer = encoder.encode(CharBuffer.wrap(chars));
                // limit() is the number of encoded bytes, so the array holds exactly the output.
                bytes = new byte[outBuffer.limit()];
                outBuffer.get(bytes);
            } catch (CharacterCodingException e) {
                Logger.error("ByteConverter", "Error creating byte[] from char[]", e);
            }
        }

        return bytes;
    }

    /**
     * Encodes byte[] to hex String.
     * @param bytes input bytes to encode
     * @return hex encoded String
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2); //holds hex representation
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 gives "ff", not "ffffffff". 0x0A
            // gives "a", which the check below pads to "0a".
            String hexByte = Integer.toHexString(bytes[i] & 0xFF);
            if (hexByte.length() < 2) {
                hex.append('0');
            }
            hex.append(hexByte);
        }

        return hex.toString();
    }

    public static char[] bytesToChars(byte[] bytes) {
        char[] chars = null;
        if (bytes != null) {
            Charset charset = Charset.defaultCharset();
            CharsetDecoder decoder = charset.newDecoder();
            CharBuffer outBuffer;

            try {
                // Malformed input throws rather than being replaced, so the method returns null in
                // that case.
                outBuffer = decoder.decode(ByteBuffer.wrap(bytes));
                chars = new char[outBuffer.limit()];
                outBuffer.get(chars);
            } catch (CharacterCodingException e) {
                Logger.error("ByteConverter", "Error creating char[] from byte[]", e);
            }
        }

        return chars;
    }
}
