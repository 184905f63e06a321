/*
 * Single-method contract that maps one string value to another.
 */
package com.lanrilor.bizlib.profile;

public interface StringResolver
{
    String resolve(final String value);
}
