/*
 * Holds two strings in public final fields; either may be null.
 */
package com.lanrilor.util;

public final class StringPair {

    public final String first;
    public final String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
