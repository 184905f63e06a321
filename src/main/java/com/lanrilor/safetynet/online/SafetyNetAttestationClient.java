/*
 * Runs a SafetyNet attestation round trip and reports the outcome through AttestationListener.
 * attest2 checks connectivity and Play services, fetches a server nonce through requestNonce, and
 * passes it with the API key to SafetyNetClient.attest. The Play services listeners then queue
 * verifyResponse on TaskQueueManager with the JWS result or an error code. verifyResponse posts
 * that to the server and turns the reply into a callback. Failures before attestation also go
 * through verifyResponse with a status code, so the server is told about them; lost connectivity
 * is the exception and is reported straight to the callback.
 */
package com.lanrilor.safetynet.online;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.core.NetworkUtils;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class SafetyNetAttestationClient
{
    public interface AttestationListener
    {
        void onDeviceCompromised(int state);
        void onAttestationStatus(int state);
    }

    private Context context;
    private String serverUrl;
    private String hmacKey;

    /**
     * Receives every outcome, either on the caller's thread (via attest2 or requestNonce) or on
     * the task-queue thread (via the Play services listeners).
     */
    private AttestationListener callback;

    public SafetyNetAttestationClient(Context context, String serverUrl, String key, AttestationListener callback)
    {
        this.context = context;
        this.serverUrl = serverUrl;
        this.hmacKey = key;

        this.callback = callback;
    }

    private OnSuccessListener<SafetyNetApi.AttestationResponse> successListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
        @Override
        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
            // Play services calls this listener on the main thread by default, so the network work
            // in verifyResponse is queued rather than run here.
            final String jwsResult = attestationResponse.getJwsResult();

            // -1 reports no error; 8 reports a missing attestation result
            TaskQueueManager.getInstance().submit("SafetyNetOnlineAttestation", new Runnable() {
                @Override
                public void run() {
                    verifyResponse(jwsResult, (jwsResult == null) ? 8 : -1);
                }
            });
        }
    };

    private OnFailureListener failureListener = new OnFailureListener() {
        @Override
        public void onFailure(Exception e) {
            int errorCode;

            // An ApiException maps to 8 and any other exception to 0; both then follow the same
            // queued path as a success, with no statement sent.
            if (e instanceof ApiException) {
                errorCode = 8;
                Logger.error("SafetyNetAttestation", "Google API Exception: " + CommonStatusCodes.getStatusCodeString(((ApiException) e).getStatusCode()));
            } else {
                errorCode = 0;
                Logger.error("SafetyNetAttestation", "ERROR! " + e.getMessage());
            }

            final int finalErrorCode = errorCode;
            TaskQueueManager.getInstance().submit("SafetyNetOnlineAttestation", new Runnable() {
                @Override
                public void run() {
                    verifyResponse(null, finalErrorCode);
                }
            });
        }
    };

    // Maps a Google Play services availability code to an attestation status code.
    private int mapPlayServicesError(int errorCode)
    {
        // Stays 0 for any code not listed, the same value the failure listener uses for non-API
        // exceptions; for example SERVICE_DISABLED returns 3 and SERVICE_UPDATING returns 5.
        int finalErrorCode = 0;
        switch (errorCode)
        {
            case ConnectionResult.SERVICE_MISSING:
                finalErrorCode = 2;
                break;

            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                finalErrorCode = 6;
                break;

            case ConnectionResult.SERVICE_DISABLED:
                finalErrorCode = 3;
                break;

            case ConnectionResult.SERVICE_INVALID:
                finalErrorCode = 4;
                break;

            case ConnectionResult.SERVICE_UPDATING:
                finalErrorCode = 5;
                break;

            default:
                Logger.error("SafetyNetAttestation", "Unknown error code " + errorCode);
        }

        return finalErrorCode;
    }

    /**
     * Sends the statement or error code to the Verify endpoint and reads the status right after
     * send(). An HTTP 200 reply leads to onDeviceCompromised with the server's code, or otherwise
     * to onAttestationStatus(-1). Any other status, or a MalformedURLException, leads to
     * onAttestationStatus(9). A 200 reply with no usable body counts as not compromised, because
     * the message's flag defaults to false.
     */
    private void verifyResponse(String attestationStatement, int errorCode)
    {
        try
        {
            Logger.info("SafetyNetAttestation", "Verifying response");
            VerifyResponseMessage message = new VerifyResponseMessage(LanriLorDevice.getAwDeviceUid(context), context.getPackageName(), attestationStatement, errorCode, serverUrl, hmacKey);
            message.send();
            if(message.getResponseStatusCode() == HttpURLConnection.HTTP_OK)
            {
                if(message.isDeviceCompromised()) {
                    int compromisedStatusCode = message.getCompromisedStatusCode();
                    Logger.error("SafetyNetAttestation", "Console reported device compromised with code = " + compromisedStatusCode);

                    callback.onDeviceCompromised(compromisedStatusCode);
                }
                else {
                    Logger.info("SafetyNetAttestation", "Console reported device is not compromised");

                    callback.onAttestationStatus(-1);
                }
            }
            else {
                Logger.warn("SafetyNetAttestation", "Couldn't verify response on server " + message.getErrorMessage());

                callback.onAttestationStatus(9);
            }
        }
        catch (MalformedURLException e)
        {
            Logger.error("SafetyNetAttestation", "Malformed URL exception on response verification", e);

            callback.onAttestationStatus(9);
        }
    }

    /**
     * Returns the nonce as UTF-8 bytes. It returns null when the status is not 200, when the nonce
     * is null or empty, or when an exception occurs, and in each of those cases it has already
     * reported code 7 through verifyResponse. The caller must therefore just stop on null and not
     * report again.
     */
    private byte[] requestNonce()
    {
        byte[] nonce = null;
        try
        {
            GenerateNonceMessage message = new GenerateNonceMessage(LanriLorDevice.getAwDeviceUid(context), context.getPackageName(), serverUrl, hmacKey);
            message.send();
            if(message.getResponseStatusCode() == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(message.getNonce()))
                nonce = message.getNonce().getBytes("UTF8");
            else {
                Logger.error("SafetyNetAttestation", "Couldn't fetch nonce from server " + message.getErrorMessage());

                verifyResponse(null, 7);
            }
        }
        catch (MalformedURLException | UnsupportedEncodingException e)
        {
            Logger.error("SafetyNetAttestation", "Exception in nonce generation", e);

            verifyResponse(null, 7);
        }

        return nonce;
    }

    /**
     * Starts an attestation with key as the SafetyNet API key. Each early exit reports exactly one
     * status: 1 for no network, the mapped Play services code, or 7 from requestNonce. Otherwise
     * the result arrives later through the listeners. The nonce request is not queued, so it runs
     * on the calling thread.
     */
    public void attest2(String key)
    {
        if(NetworkUtils.isConnected(context) == false) {
            Logger.error("SafetyNetAttestation", "Error while performing SafetyNet Attestation due to network connectivity");

            callback.onAttestationStatus(1);
            return;
        }

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int errorCode = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS is also reported to the server, with the code translated
        // by mapPlayServicesError.
        if (errorCode != ConnectionResult.SUCCESS)
        {
            Logger.error("SafetyNetAttestation", "Error with Google Play Service version");
            verifyResponse(null, mapPlayServicesError(errorCode));
            return;
        }

        Logger.info("SafetyNetAttestation", "Generating nonce");
        byte[] nonce = requestNonce();
        if(nonce != null) {
            Logger.info("SafetyNetAttestation", "Begin SafetyNet Attestation");

            SafetyNetClient client = SafetyNet.getClient(context);
            // attest returns a Task; the listeners registered here run once the Play services call
            // completes or fails.
            client.attest(nonce, key)
                    .addOnSuccessListener(successListener)
                    .addOnFailureListener(failureListener);
        }
    }
}
