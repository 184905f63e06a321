package com.lanrilor.net.securechannel;

import android.util.Base64;

import org.json.JSONObject;

/**
 * The server's reply to a {@link CertificateRequestMessage}: its public certificate and the data
 * the check-in must carry back.
 */
class CertificateResponse {

    private final byte[] certificate;
    private final String checkInData;

    CertificateResponse(JSONObject json) {
        String encoded = json.optString("Certificate", "");
        certificate = encoded.isEmpty() ? new byte[0] : Base64.decode(encoded, Base64.DEFAULT);
        checkInData = json.optString("CheckInData", "");
    }

    boolean isValid() {
        return certificate.length > 0;
    }

    byte[] getCertificate() {
        return certificate;
    }

    String getCheckInData() {
        return checkInData;
    }
}
