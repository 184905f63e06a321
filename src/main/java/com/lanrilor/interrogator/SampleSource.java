/*
 * Supplies the raw bytes that a sampler returns as its sample.
 */
package com.lanrilor.interrogator;

public interface SampleSource
{
    public byte[] getBytes2();
}
