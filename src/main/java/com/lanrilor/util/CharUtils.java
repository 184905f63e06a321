/*
 * Tests whether a char is printable ASCII, codes 32 through 126 inclusive.
 */
package com.lanrilor.util;

public class CharUtils {
    
    public static boolean isPrintableAscii(char c) {
        final int asciiFirst = 32; //' ';
        final int asciiLast = 127; //DEL
        return asciiFirst <= c && c < asciiLast;
    }

}
