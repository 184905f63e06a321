/*
 * Tests ResponseSignatureVerifier on a fixed body. A response signed with a shared HMAC key or
 * with a certificate's private key must verify. A changed body, a wrong key or certificate, or a
 * missing or bad signature must not. Each signature goes in a single Signature header as Base64
 * without line breaks.
 */
package com.lanrilor.bizlib.policysigning;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseSignatureTest {

    private static final byte[] BODY = "{\"policy\":\"passcode\",\"minLength\":6}".getBytes();
    /**
     * Differs from BODY only in the minLength value, so any change to the body bytes must make
     * verification fail.
     */
    private static final byte[] TAMPERED = "{\"policy\":\"passcode\",\"minLength\":1}".getBytes();
    /**
     * A minimal message with a fixed https address, passed to verify as its last argument.
     */
    private final Object message = new HttpGetMessage("") {
        @Override
        public ServerAddress getServerAddress() {
            return ServerAddress.create("https://localhost/", true);
        }
    };
    private final ResponseSignatureVerifier verifier = new ResponseSignatureVerifier();

    @Test
    public void hmacSignedResponseVerifiesAndTamperedOneFails() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("signing-key".getBytes("UTF-8"), "HmacSHA256"));
        // HMAC-SHA256 over the exact body bytes, keyed with the UTF-8 bytes of the key text. The
        // same key text then goes to verify as the shared key, with no certificate.
        Map<String, List<String>> headers = signature(mac.doFinal(BODY));
        assertTrue(verifier.verify(BODY, headers, "signing-key", null, message));
        assertFalse(verifier.verify(TAMPERED, headers, "signing-key", null, message));
        assertFalse(verifier.verify(BODY, headers, "other-key", null, message));
    }

    @Test
    public void certificateSignedResponseVerifiesAndTamperedOneFails() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // The test key store is kept as Base64 text. The MIME decoder skips its line breaks before
        // the PKCS#12 bytes are loaded.
        try (InputStream in = getClass().getResourceAsStream("/com/lanrilor/certpinning/pinning.p12.b64")) {
            store.load(new ByteArrayInputStream(java.util.Base64.getMimeDecoder().decode(in.readAllBytes())), "changeit".toCharArray());
        }
        Signature signer = Signature.getInstance("SHA256withRSA");
        // Signs with the private key under the alias pinned. Only that alias's certificate should
        // then verify the body; the one under other must fail.
        signer.initSign((PrivateKey) store.getKey("pinned", "changeit".toCharArray()));
        signer.update(BODY);
        Map<String, List<String>> headers = signature(signer.sign());
        // The certificate goes to verify as Base64 of its DER encoding, with no HMAC key.
        String pinned = Base64.encodeToString(store.getCertificate("pinned").getEncoded(), Base64.NO_WRAP);
        String other = Base64.encodeToString(store.getCertificate("other").getEncoded(), Base64.NO_WRAP);
        assertTrue(verifier.verify(BODY, headers, null, pinned, message));
        assertFalse(verifier.verify(TAMPERED, headers, null, pinned, message));
        assertFalse(verifier.verify(BODY, headers, null, other, message));
    }

    @Test
    public void unsignedResponseFailsWhenTheServerSigns() {
        // First no Signature header at all, then a header whose value is not a signature of the
        // body. Both must fail even though the key is right.
        assertFalse(verifier.verify(BODY, Collections.<String, List<String>>emptyMap(), "signing-key", null, message));
        assertFalse(verifier.verify(BODY, signature("garbage".getBytes()), "signing-key", null, message));
    }

    private static Map<String, List<String>> signature(byte[] signature) {
        return Collections.singletonMap("Signature", Collections.singletonList(Base64.encodeToString(signature, Base64.NO_WRAP)));
    }
}
