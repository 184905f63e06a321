/*
 * Static entry points over a native client: SCEP_init turns a context, a URL and a request-handler
 * pointer into a handle, which enroll, poll and destroy then take back. Each method unwraps its
 * arguments to raw addresses and calls the matching SCEPClientJNI function; struct arguments are
 * also passed as objects so they stay reachable during the call.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class SCEPClient {
  public static SWIGTYPE_p_void SCEP_init(SWIGTYPE_p_void context, scep_string url, SWIGTYPE_p_f_p_void_scep_data_request_p_f_scep_data_request_scep_data_response__void_p_f_scep_data_request_int_scep_string__void__void data_request_handler) {
    long cPtr = SCEPClientJNI.SCEP_init(SWIGTYPE_p_void.getCPtr(context), scep_string.getCPtr(url), url, SWIGTYPE_p_f_p_void_scep_data_request_p_f_scep_data_request_scep_data_response__void_p_f_scep_data_request_int_scep_string__void__void.getCPtr(data_request_handler));
    // A 0 address is returned as null; the handle wrapper does not own the native object, so
    // collecting it frees nothing and release is left to SCEP_destroy.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public static void SCEP_enroll(SWIGTYPE_p_void handle, scep_enrollment enrollment) {
    SCEPClientJNI.SCEP_enroll(SWIGTYPE_p_void.getCPtr(handle), scep_enrollment.getCPtr(enrollment), enrollment);
  }

  public static void SCEP_poll(SWIGTYPE_p_void handle, scep_enrollment enrollment, scep_pending_result pending_info) {
    SCEPClientJNI.SCEP_poll(SWIGTYPE_p_void.getCPtr(handle), scep_enrollment.getCPtr(enrollment), enrollment, scep_pending_result.getCPtr(pending_info), pending_info);
  }

  public static void SCEP_destroy(SWIGTYPE_p_void handle) {
    SCEPClientJNI.SCEP_destroy(SWIGTYPE_p_void.getCPtr(handle));
  }

  /**
   * Only raw addresses cross here; buf is a pointer to a pointer, so native code can write through
   * it, and the native int result is returned as is.
   */
  public static int SCEP_serialize_certificate(SWIGTYPE_p_void cert, SWIGTYPE_p_p_unsigned_char buf) {
    return SCEPClientJNI.SCEP_serialize_certificate(SWIGTYPE_p_void.getCPtr(cert), SWIGTYPE_p_p_unsigned_char.getCPtr(buf));
  }

  public static void SCEP_deserialize_certificate(SWIGTYPE_p_unsigned_char buf, int size, SWIGTYPE_p_p_void cert) {
    SCEPClientJNI.SCEP_deserialize_certificate(SWIGTYPE_p_unsigned_char.getCPtr(buf), size, SWIGTYPE_p_p_void.getCPtr(cert));
  }

  public static int SCEP_serialize_private_key(SWIGTYPE_p_void key, SWIGTYPE_p_p_unsigned_char buf) {
    return SCEPClientJNI.SCEP_serialize_private_key(SWIGTYPE_p_void.getCPtr(key), SWIGTYPE_p_p_unsigned_char.getCPtr(buf));
  }

  public static void SCEP_deserialize_private_key(SWIGTYPE_p_unsigned_char buf, int size, SWIGTYPE_p_p_void key) {
    SCEPClientJNI.SCEP_deserialize_private_key(SWIGTYPE_p_unsigned_char.getCPtr(buf), size, SWIGTYPE_p_p_void.getCPtr(key));
  }

}
