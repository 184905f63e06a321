/*
 * Null-tolerant helpers that hash several values together and compare two possibly null objects.
 */
package com.lanrilor.util;

import java.util.Arrays;

public class HashUtils
{
    public static int hash(Object... values){
        return Arrays.hashCode(values);
    }

    public static boolean areEqual(Object a, Object b){
        return a == b  || (a != null && a.equals(b));
    }
}
