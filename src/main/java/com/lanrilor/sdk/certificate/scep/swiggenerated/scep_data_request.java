/*
 * Wraps a native request structure held through a raw pointer and exposes its request context,
 * URL, method, body and content type as get/set pairs. Each accessor calls one native function in
 * SCEPClientJNI. The public constructor allocates a new structure and owns it, while the protected
 * one adopts an existing pointer with the ownership flag it is given. delete, called directly or
 * from finalize, frees owned memory at most once.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class scep_data_request {
  /**
   * True only while this wrapper must free the native structure; delete clears it before freeing.
   */
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected scep_data_request(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(scep_data_request obj) {
    // A null wrapper maps to pointer 0, so setters can pass null through.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Synchronized, so two threads cannot both see a nonzero pointer and free it twice; a wrapper
   * that does not own its memory just drops the pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        SCEPClientJNI.delete_scep_data_request(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setRequest_context(SWIGTYPE_p_void value) {
    SCEPClientJNI.scep_data_request_request_context_set(swigCPtr, this, SWIGTYPE_p_void.getCPtr(value));
  }

  public SWIGTYPE_p_void getRequest_context() {
    long cPtr = SCEPClientJNI.scep_data_request_request_context_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public void setUrl(scep_string value) {
    // Passes both the native pointer and the Java wrapper itself to the native setter.
    SCEPClientJNI.scep_data_request_url_set(swigCPtr, this, scep_string.getCPtr(value), value);
  }

  public scep_string getUrl() {
    long cPtr = SCEPClientJNI.scep_data_request_url_get(swigCPtr, this);
    // The returned wrapper is built with ownership false, so calling delete on it never frees
    // native memory; a zero pointer becomes null.
    return (cPtr == 0) ? null : new scep_string(cPtr, false);
  }

  public void setMethod(scep_string value) {
    SCEPClientJNI.scep_data_request_method_set(swigCPtr, this, scep_string.getCPtr(value), value);
  }

  public scep_string getMethod() {
    long cPtr = SCEPClientJNI.scep_data_request_method_get(swigCPtr, this);
    return (cPtr == 0) ? null : new scep_string(cPtr, false);
  }

  public void setBody(scep_data value) {
    SCEPClientJNI.scep_data_request_body_set(swigCPtr, this, scep_data.getCPtr(value), value);
  }

  public scep_data getBody() {
    long cPtr = SCEPClientJNI.scep_data_request_body_get(swigCPtr, this);
    return (cPtr == 0) ? null : new scep_data(cPtr, false);
  }

  public void setContent_type(scep_string value) {
    SCEPClientJNI.scep_data_request_content_type_set(swigCPtr, this, scep_string.getCPtr(value), value);
  }

  public scep_string getContent_type() {
    long cPtr = SCEPClientJNI.scep_data_request_content_type_get(swigCPtr, this);
    return (cPtr == 0) ? null : new scep_string(cPtr, false);
  }

  public scep_data_request() {
    this(SCEPClientJNI.new_scep_data_request(), true);
  }

}
