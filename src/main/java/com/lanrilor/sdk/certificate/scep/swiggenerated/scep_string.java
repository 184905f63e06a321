/*
 * Wraps a native string structure with a data field and a separate length field. The wrapper owns
 * the structure when it is built with the public constructor.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class scep_string {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected scep_string(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(scep_string obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SCEPClientJNI.delete_scep_string(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setData(String value) {
    // Only the data field is set; data_len is a separate native call and is not updated here.
    SCEPClientJNI.scep_string_data_set(swigCPtr, this, value);
  }

  public String getData() {
    return SCEPClientJNI.scep_string_data_get(swigCPtr, this);
  }

  public void setData_len(long value) {
    // Nothing in this class derives the length from data, so callers set both.
    SCEPClientJNI.scep_string_data_len_set(swigCPtr, this, value);
  }

  public long getData_len() {
    return SCEPClientJNI.scep_string_data_len_get(swigCPtr, this);
  }

  public scep_string() {
    this(SCEPClientJNI.new_scep_string(), true);
  }

}
