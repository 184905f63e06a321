package com.lanrilor.sdk;

import android.os.RemoteException;

import com.lanrilor.bizlib.model.CertificateDefinition;

import java.util.List;

/**
 * Asks the bound anchor app for the certificates of an issuer; they arrive at the callback.
 */
class CertificateRequester {

    private final String issuerHash;
    private final String token;
    private final CertificateCallback callback;

    CertificateRequester(String issuerHash, String token, CertificateCallback callback) {
        this.issuerHash = issuerHash;
        this.token = token;
        this.callback = callback;
    }

    /** The anchor app's status code for the request. */
    int requestCertificate() throws LanriLorSDKException, RemoteException {
        return SDKManager.getLanriLorSDKServiceInstance().requestData(issuerHash, token, new CertificateReceiver.Stub() {
            @Override
            public void onCertificatesReceived(List<CertificateDefinition> certificates) {
                if (callback != null) {
                    callback.onCertificatesReceived(certificates);
                }
            }
        });
    }
}
