/*
 * Models the native key-usage enumeration as a fixed set of ten constants. Each constant pairs its
 * name with a value read from SCEPClientJNI when the class is initialized. swigToEnum maps a
 * native int back to its constant, and toString returns the constant's name.
 */
package com.lanrilor.sdk.certificate.scep.swiggenerated;

public final class scep_key_usage {
  public final static scep_key_usage SCEP_KU_NONE = new scep_key_usage("SCEP_KU_NONE", SCEPClientJNI.SCEP_KU_NONE_get());
  public final static scep_key_usage SCEP_KU_DIGITAL_SIGNATURE = new scep_key_usage("SCEP_KU_DIGITAL_SIGNATURE", SCEPClientJNI.SCEP_KU_DIGITAL_SIGNATURE_get());
  public final static scep_key_usage SCEP_KU_NON_REPUDATION = new scep_key_usage("SCEP_KU_NON_REPUDATION", SCEPClientJNI.SCEP_KU_NON_REPUDATION_get());
  public final static scep_key_usage SCEP_KU_KEY_ENCIPHERMENT = new scep_key_usage("SCEP_KU_KEY_ENCIPHERMENT", SCEPClientJNI.SCEP_KU_KEY_ENCIPHERMENT_get());
  public final static scep_key_usage SCEP_KU_DATA_ENCIPHERMENT = new scep_key_usage("SCEP_KU_DATA_ENCIPHERMENT", SCEPClientJNI.SCEP_KU_DATA_ENCIPHERMENT_get());
  public final static scep_key_usage SCEP_KU_KEY_AGREEMENT = new scep_key_usage("SCEP_KU_KEY_AGREEMENT", SCEPClientJNI.SCEP_KU_KEY_AGREEMENT_get());
  public final static scep_key_usage SCEP_KU_KEY_CERT_SIGN = new scep_key_usage("SCEP_KU_KEY_CERT_SIGN", SCEPClientJNI.SCEP_KU_KEY_CERT_SIGN_get());
  public final static scep_key_usage SCEP_KU_CRL_SIGN = new scep_key_usage("SCEP_KU_CRL_SIGN", SCEPClientJNI.SCEP_KU_CRL_SIGN_get());
  public final static scep_key_usage SCEP_KU_ENCIPHER_ONLY = new scep_key_usage("SCEP_KU_ENCIPHER_ONLY", SCEPClientJNI.SCEP_KU_ENCIPHER_ONLY_get());
  public final static scep_key_usage SCEP_KU_DECIPHER_ONLY = new scep_key_usage("SCEP_KU_DECIPHER_ONLY", SCEPClientJNI.SCEP_KU_DECIPHER_ONLY_get());

  /**
   * The native number for this constant, used when passing it back to native code.
   */
  public final int swigValue() {
    return swigValue;
  }

  public String toString() {
    return swigName;
  }

  public static scep_key_usage swigToEnum(int swigValue) {
    // Fast path for values that equal their array index. For example, value 3 checks swigValues[3]
    // and returns it if that entry holds 3. Negative or too-large values skip straight to the
    // scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    // Fallback linear scan over all ten entries, for values that do not sit at their own index.
    for (int i = 0; i < swigValues.length; i++)
      if (swigValues[i].swigValue == swigValue)
        return swigValues[i];
    // A value held by no constant raises IllegalArgumentException rather than returning null.
    throw new IllegalArgumentException("No enum " + scep_key_usage.class + " with value " + swigValue);
  }

  private scep_key_usage(String swigName) {
    this.swigName = swigName;
    this.swigValue = swigNext++;
  }

  private scep_key_usage(String swigName, int swigValue) {
    this.swigName = swigName;
    this.swigValue = swigValue;
    // Each explicit value also sets the counter to that value plus one.
    swigNext = swigValue+1;
  }

  private scep_key_usage(String swigName, scep_key_usage swigEnum) {
    this.swigName = swigName;
    this.swigValue = swigEnum.swigValue;
    swigNext = this.swigValue+1;
  }

  private final int swigValue;
  private final String swigName;
  private static int swigNext = 0;
  /**
   * Declared after the constants, so static initialization fills it with instances that are
   * already built. Its order decides which index the fast path tries.
   */
  private static scep_key_usage[] swigValues =
    { SCEP_KU_NONE, SCEP_KU_DIGITAL_SIGNATURE, SCEP_KU_NON_REPUDATION, SCEP_KU_KEY_ENCIPHERMENT, SCEP_KU_DATA_ENCIPHERMENT, SCEP_KU_KEY_AGREEMENT, SCEP_KU_KEY_CERT_SIGN, SCEP_KU_CRL_SIGN, SCEP_KU_ENCIPHER_ONLY, SCEP_KU_DECIPHER_ONLY };

}
