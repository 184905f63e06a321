/*
 * Wraps a native pending-result structure holding a CA certificate count, a CA certificates
 * pointer and a private key pointer. It uses the same owning and non-owning wrapper scheme as the
 * other structures here.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class scep_pending_result {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected scep_pending_result(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(scep_pending_result obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SCEPClientJNI.delete_scep_pending_result(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setNum_ca_certs(int value) {
    // The count is stored separately from the certificates pointer; setting one does not change
    // the other on the Java side.
    SCEPClientJNI.scep_pending_result_num_ca_certs_set(swigCPtr, this, value);
  }

  public int getNum_ca_certs() {
    return SCEPClientJNI.scep_pending_result_num_ca_certs_get(swigCPtr, this);
  }

  public void setCa_certificates(SWIGTYPE_p_p_void value) {
    SCEPClientJNI.scep_pending_result_ca_certificates_set(swigCPtr, this, SWIGTYPE_p_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_p_void getCa_certificates() {
    long cPtr = SCEPClientJNI.scep_pending_result_ca_certificates_get(swigCPtr, this);
    // Returns a new wrapper over the stored pointer, or null when the native field is 0.
    return (cPtr == 0) ? null : new SWIGTYPE_p_p_void(cPtr, false);
  }

  public void setPrivate_key(SWIGTYPE_p_void value) {
    SCEPClientJNI.scep_pending_result_private_key_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getPrivate_key() {
    long cPtr = SCEPClientJNI.scep_pending_result_private_key_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public scep_pending_result() {
    // Allocates a new native structure and marks this wrapper as its owner, so delete or finalize
    // will free it.
    this(SCEPClientJNI.new_scep_pending_result(), true);
  }

}
