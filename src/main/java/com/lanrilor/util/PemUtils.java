/*
 * Turns a certificate's DER encoding into PEM-style text, with Base64 split into 64-character
 * lines and followed by an END CERTIFICATE marker, and returns it as bytes.
 */
package com.lanrilor.util;

import android.util.Base64;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public final class PemUtils
{
    public static byte[] toPemBytes(Certificate certificate) throws CertificateEncodingException, IOException
    {
        String base64 = encodeBase64Pem(certificate.getEncoded());
        // encodeBase64Pem ends every line with a newline, including the last one; dropping that
        // final character lets the END marker line supply it.
        String pemCertificate = "" + base64.substring(0, base64.length() - 1);
        pemCertificate += "\n-----END CERTIFICATE-----\n";
        byte[] pemCertificateBytes = pemCertificate.getBytes();
        return pemCertificateBytes;
    }

    public static String encodeBase64Pem(byte[] data) {
        String rowData = Base64.encodeToString(data, Base64.NO_WRAP);
        final int lineRange = 64;
        StringBuilder pemBuffer = new StringBuilder();
        // Example: 100 Base64 characters yield chunks 0–63 and 64–99, each followed by a newline.
        for (int i = 0; i < rowData.length(); i = i + lineRange) {
            if (i + lineRange < rowData.length()) {
                pemBuffer.append(rowData.substring(i, i + lineRange));
            } else {
                pemBuffer.append(rowData.substring(i, rowData.length()));
            }
            pemBuffer.append("\n");
        }
        return pemBuffer.toString();
    }
}
