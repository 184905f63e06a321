/*
 * Exposes a UCharVector as an InputStream, returning its elements one at a time from index zero
 * and then -1 once all have been read.
 */
package com.lanrilor.sdk.certificate.scep.network;

import com.lanrilor.sdk.certificate.scep.swiggenerated.UCharVector;

import java.io.IOException;
import java.io.InputStream;

public class UCharVectorInputStream extends InputStream {

  private final UCharVector vector;
  private int pos;
  private final long size;

  public UCharVectorInputStream(UCharVector vector) {
    this.vector = vector;
    pos = 0;
    // The size is captured once, so elements added to the vector later are never read.
    size = vector.size();
  }

  @Override
  public int read() throws IOException {
    if (pos < size) {
      int value = (int) vector.get(pos);
      ++pos;
      return value;
    } else {
      return -1;
    }
  }

}
