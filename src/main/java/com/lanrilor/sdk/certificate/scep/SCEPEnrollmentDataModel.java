/*
 * Carries the settings for one SCEP enrollment: server URL, challenge, subject and alternative
 * name, key usage flags, key size and key type. Instances come only from the nested Builder, which
 * fills in defaults for the optional settings. After build() the values cannot be changed, because
 * the class exposes getters only. Nothing is validated, so null or out-of-range values pass
 * through unchanged. SCEPEnrollmentSWIGWrapper reads these getters to fill the native enrollment
 * parameters.
 */
package com.lanrilor.sdk.certificate.scep;

public class SCEPEnrollmentDataModel {

    private String enrollmentUrl;
    private String challenge;
    private String subjectName;
    private String subjectAlternativeName;
    private int keyUsageFlags;
    private int keySize;
    private String keyType;

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private SCEPEnrollmentDataModel(String enrollmentUrl, String challenge, String subjectName,
                                    String subjectAlternativeName, int keyUsageFlags, int keySize, String keyType) {
        this.enrollmentUrl = enrollmentUrl;
        this.challenge = challenge;
        this.subjectName = subjectName;
        this.subjectAlternativeName = subjectAlternativeName;
        this.keyUsageFlags = keyUsageFlags;
        this.keySize = keySize;
        this.keyType = keyType;
    }

    public String getEnrollmentUrl() {
        return enrollmentUrl;
    }

    public String getChallenge() {
        return challenge;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getSubjectAlternativeName() {
        return subjectAlternativeName;
    }

    public int getKeyUsageFlags() {
        return keyUsageFlags;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getKeyType() {
        return keyType;
    }

    /**
     * Collects values through chained setters; each setter returns the same Builder.
     */
    public static class Builder {
        private String enrollmentUrl;
        private String challenge;
        private String subjectName;
        private String subjectAlternativeName;
        private int keyUsageFlags;
        private int keySize;
        private String keyType;

        /**
         * The URL, challenge and subject are required here. The optional fields default to an
         * empty alternative name, key usage flags 0, a 2048-bit key and key type "RSA", so a bare
         * new Builder(url, challenge, subject).build() yields those values.
         */
        public Builder(String enrollmentUrl, String challenge, String subjectName) {
            this.subjectAlternativeName = "";
            this.keyUsageFlags = 0;
            this.keySize = 2048;
            this.keyType = "RSA";
            this.enrollmentUrl = enrollmentUrl;
            this.challenge = challenge;
            this.subjectName = subjectName;
        }

        public Builder setSubjectAlternativeName(String subjectAlternativeName) {
            this.subjectAlternativeName = subjectAlternativeName;
            return this;
        }

        public Builder setKeyUsageFlags(int keyUsageFlags) {
            this.keyUsageFlags = keyUsageFlags;
            return this;
        }

        public Builder setKeySize(int keySize) {
            this.keySize = keySize;
            return this;
        }

        public Builder setKeyType(String keyType) {
            this.keyType = keyType;
            return this;
        }

        /**
         * Copies the Builder's current values, so later setter calls do not change a model already
         * built, and one Builder can build several models.
         */
        public SCEPEnrollmentDataModel build() {
            return new SCEPEnrollmentDataModel(enrollmentUrl, challenge, subjectName, subjectAlternativeName, keyUsageFlags,
                    keySize, keyType);
        }
    }
}
