/*
 * Java view of a native struct that pairs a raw data address with a length: setters write each
 * field through SCEPClientJNI, getters read it back, and the no-argument constructor creates an
 * owned struct that delete() or finalize() frees once.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class scep_data {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected scep_data(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  protected static long getCPtr(scep_data obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (this.swigCPtr != 0) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        SCEPClientJNI.delete_scep_data(this.swigCPtr);
      }
      this.swigCPtr = 0;
    }
  }

  public void setData(SWIGTYPE_p_unsigned_char value) {
    SCEPClientJNI.scep_data_data_set(swigCPtr, this, SWIGTYPE_p_unsigned_char.getCPtr(value));
  }

  public SWIGTYPE_p_unsigned_char getData() {
    // Returns null for a 0 address; otherwise it builds a new non-owning wrapper on each call, so
    // dropping that wrapper never frees the buffer.
    long cPtr = SCEPClientJNI.scep_data_data_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }

  public void setData_len(long value) {
    SCEPClientJNI.scep_data_data_len_set(swigCPtr, this, value);
  }

  public long getData_len() {
    return SCEPClientJNI.scep_data_data_len_get(swigCPtr, this);
  }

  public scep_data() {
    this(SCEPClientJNI.new_scep_data(), true);
  }

}
