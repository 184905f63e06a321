package com.lanrilor.workspace.certificates;

/**
 * Entity class to hold certificates collected via the certificate list sampler
 * and serialized by the certificate list serializer.
 */
public class CertificateEntry {
    /**
     * Each length field must match its byte array, because the serializer writes both as given.
     */
    public short subjectNameLength = 0;
    /**
     * 1 for certificates read from a PKCS12 store, 0 otherwise.
     */
    public short entryType = 0;
    public short encodedLength = 0;
    public byte[] subjectNameBytes = new byte[0];
    public byte[] encodedCertificate = new byte[0];
    public String subjectName = "";
    public String certificateType = "";
}
