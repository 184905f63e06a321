package com.lanrilor.sdk.certificate.scep.swiggenerated;

/**
 * Opaque handle of a native pointer; Java only carries its address.
 */
public class SWIGTYPE_p_f_p_void_scep_data_request_p_f_scep_data_request_scep_data_response__void_p_f_scep_data_request_int_scep_string__void__void {
  private transient long swigCPtr;

  protected SWIGTYPE_p_f_p_void_scep_data_request_p_f_scep_data_request_scep_data_response__void_p_f_scep_data_request_int_scep_string__void__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_void_scep_data_request_p_f_scep_data_request_scep_data_response__void_p_f_scep_data_request_int_scep_string__void__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_void_scep_data_request_p_f_scep_data_request_scep_data_response__void_p_f_scep_data_request_int_scep_string__void__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
