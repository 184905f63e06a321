/*
 * Java handle on a native vector of strings: each instance stores the native address and whether
 * it owns that memory, and each vector operation forwards that address to SCEPClientJNI. An owned
 * vector is freed by delete(), or by finalize() if delete() was never called, and the stored
 * address is 0 afterwards.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class SCEPCertificateVector {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected SCEPCertificateVector(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  protected static long getCPtr(SCEPCertificateVector obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Clearing the flag before the native delete, and zeroing the address even when not the owner,
   * make a second call or the later finalize() do nothing, so the native vector is freed at most
   * once.
   */
  public synchronized void delete() {
    if (this.swigCPtr != 0) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        SCEPClientJNI.delete_SCEPCertificateVector(this.swigCPtr);
      }
      this.swigCPtr = 0;
    }
  }

  public SCEPCertificateVector() {
    this(SCEPClientJNI.new_SCEPCertificateVector__SWIG_0(), true);
  }

  public SCEPCertificateVector(long n) {
    this(SCEPClientJNI.new_SCEPCertificateVector__SWIG_1(n), true);
  }

  public long size() {
    // Passing this along with the address keeps the wrapper reachable for the whole native call,
    // so finalize() cannot free the vector meanwhile.
    return SCEPClientJNI.SCEPCertificateVector_size(this.swigCPtr, this);
  }

  public long capacity() {
    return SCEPClientJNI.SCEPCertificateVector_capacity(this.swigCPtr, this);
  }

  public void reserve(long n)
  { SCEPClientJNI.SCEPCertificateVector_reserve(this.swigCPtr, this, n); }

  public boolean isEmpty()
  { return SCEPClientJNI.SCEPCertificateVector_isEmpty(this.swigCPtr, this); }

  public void clear()
  { SCEPClientJNI.SCEPCertificateVector_clear(this.swigCPtr, this); }

  public void add(String x)
  { SCEPClientJNI.SCEPCertificateVector_add(this.swigCPtr, this, x); }

  public String get(int i)
  { return SCEPClientJNI.SCEPCertificateVector_get(this.swigCPtr, this, i); }

  public void set(int i, String val)
  { SCEPClientJNI.SCEPCertificateVector_set(this.swigCPtr, this, i, val); }

}
