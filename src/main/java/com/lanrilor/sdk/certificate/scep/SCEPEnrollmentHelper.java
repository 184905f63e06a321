/*
 * Runs SCEP enrollment or polling and records the outcome for later reading. Each enroll or poll
 * call creates a new SCEPEnrollmentSWIGWrapper and passes this object as its status listener. The
 * three listener callbacks store the key store, error or pending info and set enrollmentStatus.
 * Callers then read those values through the getters.
 */
package com.lanrilor.sdk.certificate.scep;

import android.util.Log;

import java.util.List;

public class SCEPEnrollmentHelper implements SCEPEnrollmentStatusListener {

    private static final String TAG = "SCEPEnrollmentHelper";

    private SCEPEnrollmentSWIGWrapper scepEnrollmentWrapper;
    private SCEPError scepError;
    private SCEPKeyStore scepKeyStore;
    private SCEPPendingInfo pendingInfo;
    private SCEPEnrollmentStatus enrollmentStatus;

    public void enroll(SCEPEnrollmentDataModel scepEnrollmentInfo, char[] keyStorePassword) {
        scepEnrollmentWrapper = new SCEPEnrollmentSWIGWrapper(scepEnrollmentInfo, this, keyStorePassword);
        scepEnrollmentWrapper.enroll();
    }

    /**
     * Returns null until one of the callbacks has run.
     */
    public SCEPEnrollmentStatus getEnrollmentStatus() {
        return enrollmentStatus;
    }

    public SCEPKeyStore getSCEPKeyStore() {
        return scepKeyStore;
    }

    public SCEPError getSCEPError() {
        return scepError;
    }

    public SCEPPendingInfo getSCEPPendingInfo() {
        return pendingInfo;
    }

    /**
     * Sets only the key store and the status, so a scepError or pendingInfo from an earlier run
     * stays readable; check the status before reading the other getters.
     */
    @Override
    public void onSuccess(SCEPKeyStore scepKeyStore) {
        this.scepKeyStore = scepKeyStore;
        this.enrollmentStatus = SCEPEnrollmentStatus.SUCCESS;
    }

    @Override
    public void onFailure(int error, String description) {
        Log.e(TAG, "Error retrieving SCEP certificate. Error Code: " + error + ", Desc: " + description);
        scepError = new SCEPError(error, description);
        this.enrollmentStatus = SCEPEnrollmentStatus.FAILURE;
    }

    /**
     * The stored pending info is what poll() expects as its third argument to resume the
     * enrollment.
     */
    @Override
    public void onPending(List<String> certificateChain, String privateKey) {
        this.pendingInfo = new SCEPPendingInfo(certificateChain, privateKey);
        this.enrollmentStatus = SCEPEnrollmentStatus.PENDING;
    }

    /**
     * Only the next enroll or poll call reads this field, and that call replaces it with a new
     * wrapper.
     */
    protected void setSCEPEnrollmentWrapper(SCEPEnrollmentSWIGWrapper scepEnrollmentWrapper) {
        this.scepEnrollmentWrapper = scepEnrollmentWrapper;
    }

    /**
     * Sends the chain and private key from an earlier onPending back through a fresh wrapper; the
     * model and password are used to rebuild the same request parameters.
     */
    public void poll(SCEPEnrollmentDataModel scepEnrollmentInfo, char[] keyStorePassword, SCEPPendingInfo scepPendingInfo) {
        scepEnrollmentWrapper = new SCEPEnrollmentSWIGWrapper(scepEnrollmentInfo, this, keyStorePassword);
        scepEnrollmentWrapper.poll(scepPendingInfo);
    }
}
