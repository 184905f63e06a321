/*
 * Decides whether a response body is accepted by checking the first "Signature" header value
 * against the body. When a signing certificate is given, it takes precedence and the header is
 * checked as SHA256withRSA against the certificate's public key. Otherwise the signing key serves
 * as an HMAC-SHA256 secret, and the computed MAC is compared with the decoded header. Every
 * failure along the way is logged and reported as false rather than thrown.
 */
package com.lanrilor.bizlib.policysigning;

import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.util.Logger;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks the "Signature" header of a server response: an RSA SHA-256 signature under the
 * signing certificate (Base64 DER), or else an HMAC SHA-256 under the signing key. A server
 * without signing key and certificate signs nothing, and its responses pass.
 */
public class ResponseSignatureVerifier {
    private static final String TAG = "ResponseSignature";
    private static final String HEADER = "Signature";

    public boolean verify(byte[] body, Map<String, List<String>> headers, String signingKey,
                          String signingCertificate, Object message) {
        // With neither a key nor a certificate, no check is possible, so the body passes without
        // any header being read.
        if (TextUtils.isEmpty(signingKey) && TextUtils.isEmpty(signingCertificate)) {
            return true;
        }
        // The map is read under exactly "Signature"; only the first value counts, and an absent
        // header or an empty list rejects the response.
        List<String> values = headers == null ? null : headers.get(HEADER);
        if (values == null || values.isEmpty()) {
            Logger.error(TAG, "unsigned response for " + message.getClass().getSimpleName());
            return false;
        }
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into false.
            byte[] signature = Base64.decode(values.get(0), Base64.DEFAULT);
            if (!TextUtils.isEmpty(signingCertificate)) {
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(Base64.decode(signingCertificate, Base64.DEFAULT)));
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(certificate.getPublicKey());
                verifier.update(body);
                return verifier.verify(signature);
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key string's UTF-8 bytes are the HMAC secret, so the server must use the same
            // string and encoding.
            mac.init(new SecretKeySpec(signingKey.getBytes("UTF-8"), "HmacSHA256"));
            // MessageDigest.isEqual compares whole arrays, so a signature of the wrong length,
            // such as an RSA signature sent where an HMAC is expected, gives false.
            return MessageDigest.isEqual(mac.doFinal(body), signature);
        } catch (GeneralSecurityException | IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            Logger.error(TAG, "response signature check failed", e);
            return false;
        }
    }
}
