/*
 * Java peer of a native enrollment object whose onSuccess, onFailure and onPending can be
 * overridden in subclasses: the constructor links the native object to this instance, and native
 * code then calls back through SCEPClientJNI into those methods. enroll and poll forward requests
 * to the native object, and ownership can move between Java and native code, with delete() freeing
 * the native object only while Java owns it.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public class SCEPEnrollment {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected SCEPEnrollment(long cPtr, boolean cMemoryOwn) {
    this.swigCMemOwn = cMemoryOwn;
    this.swigCPtr = cPtr;
  }

  protected static long getCPtr(SCEPEnrollment obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (this.swigCPtr != 0) {
      if (this.swigCMemOwn) {
        this.swigCMemOwn = false;
        SCEPClientJNI.delete_SCEPEnrollment(this.swigCPtr);
      }
      this.swigCPtr = 0;
    }
  }

  /**
   * Clearing ownership first makes delete() only zero the address, so the native object is left in
   * place.
   */
  protected void swigDirectorDisconnect() {
    this.swigCMemOwn = false;
    delete();
  }

  /**
   * Updates both the Java flag and the native side; after release, neither delete() nor finalize()
   * frees the native object.
   */
  public void swigReleaseOwnership() {
    this.swigCMemOwn = false;
    SCEPClientJNI.SCEPEnrollment_change_ownership(this, this.swigCPtr, false);
  }

  public void swigTakeOwnership() {
    this.swigCMemOwn = true;
    SCEPClientJNI.SCEPEnrollment_change_ownership(this, this.swigCPtr, true);
  }

  public void onSuccess(UCharVector pkcs12) {
      // The exact class check, not instanceof, picks the entry point, so any subclass, even one
      // without an override, takes the Explicit path.
      if (getClass() == SCEPEnrollment.class) SCEPClientJNI.SCEPEnrollment_onSuccess(this.swigCPtr, this, UCharVector.getCPtr(pkcs12), pkcs12); else SCEPClientJNI.SCEPEnrollment_onSuccessSwigExplicitSCEPEnrollment(this.swigCPtr, this, UCharVector.getCPtr(pkcs12), pkcs12);
  }

  public void onFailure(int error, String description) {
      if (getClass() == SCEPEnrollment.class) SCEPClientJNI.SCEPEnrollment_onFailure(this.swigCPtr, this, error, description); else SCEPClientJNI.SCEPEnrollment_onFailureSwigExplicitSCEPEnrollment(this.swigCPtr, this, error, description);
  }

  public void onPending(SCEPCertificateVector certs, String priv_key) {
      if (getClass() == SCEPEnrollment.class) SCEPClientJNI.SCEPEnrollment_onPending(this.swigCPtr, this, SCEPCertificateVector.getCPtr(certs), certs, priv_key); else SCEPClientJNI.SCEPEnrollment_onPendingSwigExplicitSCEPEnrollment(this.swigCPtr, this, SCEPCertificateVector.getCPtr(certs), certs, priv_key);
  }

  public SCEPEnrollment(String url) {
    this(SCEPClientJNI.new_SCEPEnrollment(url), true);
    // Must run after this(...) has stored the address, since it passes swigCPtr; the ownership
    // flag passed is the one just set to true.
    SCEPClientJNI.SCEPEnrollment_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void enroll(scep_enrollment info) {
    SCEPClientJNI.SCEPEnrollment_enroll(swigCPtr, this, scep_enrollment.getCPtr(info), info);
  }

  public void poll(scep_enrollment enrollment, SCEPCertificateVector ca_certificates, String private_key) {
    SCEPClientJNI.SCEPEnrollment_poll(swigCPtr, this, scep_enrollment.getCPtr(enrollment), enrollment, SCEPCertificateVector.getCPtr(ca_certificates), ca_certificates, private_key);
  }

}
