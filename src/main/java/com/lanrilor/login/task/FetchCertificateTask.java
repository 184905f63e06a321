/*
 * Requests a certificate from an enrollment endpoint and classifies the reply into a
 * CertificateFetchResult. The signed request is built once in the constructor, so every later
 * performFetch, fetchCertificate or call sends that same request. A 200 reply that is not SCEP
 * succeeds with the response JSON and code 0. A SCEP reply is accepted only when the SCEP flag is
 * on and the purpose is not trust-store population; then its settings and the issuer are written
 * to secure preferences and a lazily created fetcher supplies the result. Failures carry the
 * negative codes -1, -5, -9 or -10.
 */
package com.lanrilor.login.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.codec.StringDecoder;
import com.lanrilor.net.HMACHeader;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.sdk.ConfigStore;
import com.lanrilor.sdk.certificate.CertificateFetchPurpose;
import com.lanrilor.sdk.certificate.CertificateFetchResult;
import com.lanrilor.sdk.certificate.CertificateFetchTask;
import com.lanrilor.sdk.certificate.CertificateFetcherFactory;
import com.lanrilor.sdk.certificate.CertificateResponseType;
import com.lanrilor.sdk.certificate.SDKCertRequestMessage;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;
import com.lanrilor.util.NetworkUtility;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

public class FetchCertificateTask implements Callable {
    private Context context;
    private String certSubject;
    private String certIssuer;
    private String enrollmentUrl;
    private String hmacKey;
    private String hmacToken;
    private String hmacAppId;
    private CertificateFetchPurpose purpose;
    private SDKCertRequestMessage certRequest;
    private CertificateFetchTask certificateFetcher;

    public FetchCertificateTask(Context context, String certIssuer, String certSubject,
                                String enrollmentUrl, String hmacKey, String hmacToken, String hmacAppId, CertificateFetchPurpose purpose) {
        this.context = context;
        this.certIssuer = certIssuer;
        this.certSubject = certSubject;
        this.enrollmentUrl = enrollmentUrl;
        this.hmacKey = hmacKey;
        this.hmacToken = hmacToken;
        this.hmacAppId = hmacAppId;
        this.purpose = purpose;
        // The request, including its HMAC header, is built at construction, so a null enrollment
        // URL fails here rather than at fetch time.
        buildRequest();
    }

    private void saveScepSettings(SDKCertRequestMessage certRequest) {
        try {
            SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
            // The editor is obtained through a reflectively resolved preferences method
            Method editorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00c6', '\0'));
            Object editorObject;
            try {
                editorObject = editorMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            SharedPreferences.Editor spEdit = (SharedPreferences.Editor) editorObject;

            // Every SCEP parameter from the reply is copied into secure preferences under fixed
            // keys and written together by one commit.
            spEdit.putString("scep_enrollment_url", certRequest.getUrl());
            spEdit.putString("scep_challenge", certRequest.getChallenge());
            spEdit.putString("scep_subject_name", certRequest.getSubjectName());
            spEdit.putString("scep_alternative_name", certRequest.getSubjectAlternateName());
            spEdit.putInt("scep_keyusage_flags", certRequest.getKeyUsage());
            spEdit.putInt("scep_keysize", certRequest.getKeySize());
            spEdit.putString("scep_key_type", certRequest.getKeyType());

            spEdit.commit();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void buildRequest() {
        String prefix = "https://";
        if (!enrollmentUrl.startsWith("http") && !enrollmentUrl.startsWith("https")) {
            enrollmentUrl = prefix + enrollmentUrl;
        }
        certRequest = new SDKCertRequestMessage("",
                certIssuer, certSubject,
                ServerAddress.create(enrollmentUrl, false));

        HMACHeader header = new HMACHeader.Builder().
                withKey(hmacKey).withGroupId(hmacAppId).
                withDeviceUid(hmacToken).withContentLanguage("").build();
        // The header's content is taken from the request's post data and content type, so it can
        // only be set after the request exists.
        if (header != null) {
            header.setContent(certRequest.getPostData(), certRequest.getContentType());
            certRequest.setHMACHeader(header);
        }
    }

    private void saveScepIssuer() {
        try {
            SharedPreferences preferences = SDKContextHolder.getInstance().getSecurePreferences();
            Method editorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("+)-7", 'p', '6', '\0'));
            Object editorObject;
            try {
                editorObject = editorMethod.invoke(preferences, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editorObject).putString("scepCertIssuer", certIssuer).commit();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private boolean isScepEnabled() {
        return ConfigStore.getInstance(context).getBoolean("scepEnable", false);
    }

    public CertificateFetchResult fetchCertificate() throws Exception {
        return performFetch();
    }

    public CertificateFetchResult performFetch() {
        CertificateFetchResult result;

        // Offline returns -1, the same code as an invalid or non-200 reply, so callers cannot tell
        // the two apart by code alone.
        if (!NetworkUtility.isNetworkConnected(context)) {
            Logger.debug("FetchCertificateTask", "No internet connectivity");
            result = new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -1, null);
            return result;
        }

        try {
            certRequest.send();
            if (certRequest.isValid() && certRequest.getResponseStatusCode() == 200) {

                if (certRequest.getResponseType() == CertificateResponseType.SCEP) {
                    if (!isScepEnabled()) {
                        Logger.warn("FetchCertificateTask", "SCEP instructions received while SCEP feature is disabled by app.");
                        result = new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -9, null);
                    } else if (purpose == CertificateFetchPurpose.TO_POPULATE_TRUST_STORE) {
                        Logger.warn("FetchCertificateTask", "SCEP instructions received while trying to fetch CA certificate to populate SDK trust store.");
                        result = new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -10, null);
                    } else {
                        // Settings and issuer are stored before the fetcher is created or asked
                        // for its result; the fetcher is kept and reused on later calls.
                        saveScepSettings(certRequest);
                        saveScepIssuer();
                        if (certificateFetcher == null) {
                            certificateFetcher = CertificateFetcherFactory.getInstance().create();
                        }
                        result = certificateFetcher.getResult();
                    }
                } else {
                    Logger.debug("FetchCertificateTask", "Certificate fetch successful.");
                    result = new CertificateFetchResult(CertificateFetchResult.Status.SUCCESS, certRequest.getResponseJson(), 0, null);
                }

            } else {
                result = new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -1, null);
            }

        } catch (IOException e) {
            Log.e("FetchCertificateTask", "Exception when fetching certificate : " + e.getMessage(), e);
            // Only IOException is turned into a result with code -5; other exceptions from send
            // propagate to the caller.
            result = new CertificateFetchResult(CertificateFetchResult.Status.FAILURE, null, -5, null);
        }
        return result;
    }

    /**
     * Returns the fetch result as a plain Object through the raw Callable interface.
     */
    @Override
    public Object call() throws Exception {
        return fetchCertificate();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked or wrapped at run time; the
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
