/*
 * Connects Java code to the native SCEPEnrollment class. It loads the "scep" library and turns an
 * SCEPEnrollmentDataModel into scep_enrollment parameters. It then starts an enrollment or a poll
 * in the superclass. Its three overridden outcome methods convert native results into Java types
 * and forward them to an SCEPEnrollmentStatusListener. The same PKCS12 password does two jobs: it
 * is sent in the native parameters, and it opens the PKCS12 data returned on success.
 */
package com.lanrilor.sdk.certificate.scep;

import android.util.Log;

import com.lanrilor.sdk.certificate.scep.network.UCharVectorInputStream;
import com.lanrilor.sdk.certificate.scep.swiggenerated.SCEPCertificateVector;
import com.lanrilor.sdk.certificate.scep.swiggenerated.SCEPEnrollment;
import com.lanrilor.sdk.certificate.scep.swiggenerated.UCharVector;
import com.lanrilor.sdk.certificate.scep.swiggenerated.scep_enrollment;
import com.lanrilor.sdk.certificate.scep.swiggenerated.scep_string;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class SCEPEnrollmentSWIGWrapper extends SCEPEnrollment {

    private static final String TAG = "SCEPEnrollmentWrapper";

    private SCEPEnrollmentDataModel enrollmentInfo;
    private SCEPEnrollmentStatusListener statusListener;
    private char[] pkcs12Password;

    static{
        // Runs once when the class is initialised, so the native library is loaded before any
        // constructor calls the native superclass constructor.
        System.loadLibrary("scep");
    }

    public SCEPEnrollmentSWIGWrapper(SCEPEnrollmentDataModel scepEnrollmentInfo, SCEPEnrollmentStatusListener statusListener,
                                     char[] pkcs12Password) {
        // The enrollment URL goes to the superclass; the remaining settings are read later from
        // enrollmentInfo in getScepEnrollmentParams.
        super(scepEnrollmentInfo.getEnrollmentUrl());
        this.enrollmentInfo = scepEnrollmentInfo;
        this.statusListener = statusListener;
        this.pkcs12Password = pkcs12Password;
    }

    /**
     * Wraps the returned bytes as a stream and opens them as a PKCS12 key store with the same
     * password sent to native code.
     */
    @Override
    public void onSuccess(UCharVector pkcs12) {
        UCharVectorInputStream stream = new UCharVectorInputStream(pkcs12);
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(stream, pkcs12Password);
            Log.d(TAG, "SCEP Enrollment succeeded");
            statusListener.onSuccess(new SCEPKeyStore(keyStore, pkcs12Password));
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException |
                CertificateException exception) {
            Log.e(TAG, "Error reading PKCS12 Keystore after successful SCEP enrollment", exception);
            // Any error while loading the key store is reported as KEYSTORE_ERROR, so the listener
            // gets either onSuccess or onFailure from this method.
            statusListener.onFailure(SCEPError.KEYSTORE_ERROR.getErrorCode(),
                    SCEPError.KEYSTORE_ERROR.getErrorDescription());
        }
    }

    @Override
    public void onFailure(int error, String desc) {
        Log.e(TAG, "SCEP Enrollment failed");
        // Code 1 is the value SCEPDataRequest sets on an IOException. It becomes NETWORK_ERROR's
        // code, with the native description appended to NETWORK_ERROR's own. Every other code and
        // description passes through unchanged.
        if (error == 1) {
            statusListener.onFailure(SCEPError.NETWORK_ERROR.getErrorCode(),
                    SCEPError.NETWORK_ERROR.getErrorDescription() + desc);
        } else {
            statusListener.onFailure(error, desc);
        }
    }

    /**
     * Copies the native certificate vector into a Java list before passing it, with the private
     * key, to the listener.
     */
    @Override
    public void onPending(SCEPCertificateVector certificate_chain, String private_key) {
        Log.d(TAG, "SCEP Enrollment pending.");
        List<String> certificateChainList = getCertificateList(certificate_chain);
        statusListener.onPending(certificateChainList, private_key);
    }

    /**
     * Copies by index from 0 to size() - 1, so an empty vector gives an empty list.
     */
    private List<String> getCertificateList(SCEPCertificateVector certificateVector) {
        List<String> certificateChainList = new ArrayList<>();

        for (int i = 0; i < certificateVector.size(); ++i) {
            certificateChainList.add(certificateVector.get(i));
        }
        return certificateChainList;
    }

    /**
     * Parameters are rebuilt from the data model on every call, so they reflect the model this
     * wrapper was constructed with.
     */
    public void enroll() {
        scep_enrollment scepEnrollmentParams = getScepEnrollmentParams();

        Log.d(TAG, "Starting SCEP enrollment for: " + enrollmentInfo.getSubjectName());
        super.enroll(scepEnrollmentParams);
    }

    /**
     * Rebuilds the parameters and refills a native vector from the pending chain in its original
     * order, then passes both and the pending private key to the superclass poll.
     */
    public void poll(SCEPPendingInfo scepPendingInfo) {
        scep_enrollment scepEnrollmentParams = getScepEnrollmentParams();
        SCEPCertificateVector certificateVector = new SCEPCertificateVector();
        for (String certificate : scepPendingInfo.getCertificateChain()) {
            certificateVector.add(certificate);
        }
        super.poll(scepEnrollmentParams, certificateVector, scepPendingInfo.getPrivateKey());
    }

    /**
     * The key type from the data model is not copied into these parameters.
     */
    private scep_enrollment getScepEnrollmentParams() {
        scep_enrollment scepEnrollmentParams = new scep_enrollment();
        scepEnrollmentParams.setSubject_name(toSCEPString(enrollmentInfo.getSubjectName()));
        scepEnrollmentParams.setSubject_alt_name(toSCEPString(enrollmentInfo.getSubjectAlternativeName()));
        scepEnrollmentParams.setCsr_challenge_password(toSCEPString(enrollmentInfo.getChallenge()));
        // The password array must be non-null here, because new String(char[]) throws on null.
        scepEnrollmentParams.setPkcs12_password(toSCEPString(new String(pkcs12Password)));
        scepEnrollmentParams.setKey_usage_flags(enrollmentInfo.getKeyUsageFlags());
        scepEnrollmentParams.setKey_size(enrollmentInfo.getKeySize());
        return scepEnrollmentParams;
    }

    private scep_string toSCEPString(String text) {
        // A null field is sent as an empty string instead of failing.
        if (text == null) {
            text = "";
        }

        scep_string scepString = new scep_string();
        scepString.setData(text);
        // The length is the Java char count, so "CN=test" gives 7.
        scepString.setData_len(text.length());
        return scepString;
    }
}
