/*
 * Java handle on a native vector whose elements are carried as short, with the same ownership
 * rules as the string vector: delete() frees an owned vector once, finalize() calls delete(), and
 * each operation forwards the stored address to SCEPClientJNI.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class UCharVector {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected UCharVector(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  protected static long getCPtr(UCharVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (this.swigCPtr != 0) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        SCEPClientJNI.delete_UCharVector(this.swigCPtr);
      }
      this.swigCPtr = 0;
    }
  }

  public UCharVector() {
    this(SCEPClientJNI.new_UCharVector__SWIG_0(), true);
  }

  public UCharVector(long n) {
    this(SCEPClientJNI.new_UCharVector__SWIG_1(n), true);
  }

  public long size() {
    return SCEPClientJNI.UCharVector_size(this.swigCPtr, this);
  }

  public long capacity() {
    return SCEPClientJNI.UCharVector_capacity(this.swigCPtr, this);
  }

  public void reserve(long n)
  { SCEPClientJNI.UCharVector_reserve(this.swigCPtr, this, n); }

  public boolean isEmpty()
  { return SCEPClientJNI.UCharVector_isEmpty(this.swigCPtr, this); }

  public void clear()
  { SCEPClientJNI.UCharVector_clear(this.swigCPtr, this); }

  /**
   * The Java side makes no range check on the value before it is passed to native code.
   */
  public void add(short x)
  { SCEPClientJNI.UCharVector_add(this.swigCPtr, this, x); }

  public short get(int i)
  { return SCEPClientJNI.UCharVector_get(this.swigCPtr, this, i); }

  public void set(int i, short val)
  { SCEPClientJNI.UCharVector_set(this.swigCPtr, this, i, val); }

}
