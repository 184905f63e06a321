package com.lanrilor.revocationcheck;

import android.text.TextUtils;

import com.lanrilor.sdk.certificate.SDKTrustStoreManager;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.CertificateUtils;
import com.lanrilor.util.Logger;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Decides whether a server certificate may be used. It checks the cache by leaf fingerprint first
 * and falls back to the OpenSSL responder check.
 */
public class RevocationChecker {
    private SDKTrustStoreManager certificateManager;
    private RevocationConfig config;
    private OpenSSLManager openSsl;
    private CertificateUtils certUtil;
    private RevocationStatusStore store;

    RevocationChecker(SDKTrustStoreManager certificateManager,
                      RevocationConfig config, OpenSSLManager openSsl, CertificateUtils certUtil,
                      RevocationStatusStore store) {
        this.certificateManager = certificateManager;
        this.config = config;
        this.openSsl = openSsl;
        this.certUtil = certUtil;
        this.store = store;
    }

    /**
     * Sets the certificate usage policy appropriately given the response.
     * The errorFlags parameter provides any information about failures which took place
     * while obtaining the response.
     */
    private void applyUsagePolicy(RevocationCheckResponse response, int errorFlags) {
        Logger.d("RevocationChecker", "setCertUsagePolicy for: " + response.getSubjectName());

        // A fresh policy on every call keeps flags from an earlier evaluation from carrying over.
        // Fetch errors are added first.
        UsagePolicy usagePolicy = new UsagePolicy();
        usagePolicy.addErrorFlag(errorFlags);

        // Statuses 1 and 2 always deny here. Any other status allows use unless nonce or response
        // verification fails.
        if (response.getStatus() == 1) {
            usagePolicy.setAllowUsage(false);
            usagePolicy.addErrorFlag(32);
        } else if (response.getStatus() == 2) {
            usagePolicy.setAllowUsage(false);
            usagePolicy.addErrorFlag(16);
        } else {
            usagePolicy.setAllowUsage(true);
            // The nonce is checked only when enforcement is set to 1, but response verification is
            // always checked.
            if (config.getEnforceNonce() == 1) {
                if (!response.isNonceVerified()) {
                    Logger.d("RevocationChecker","Nonce verification failed");
                    usagePolicy.addErrorFlag(8);
                    usagePolicy.setAllowUsage(false);
                }
            }
            if (!response.isResponseVerified()) {
                Logger.d("RevocationChecker","Response verification failed");
                usagePolicy.addErrorFlag(4);
                usagePolicy.setAllowUsage(false);
            }
        }

        // Soft fail strictness
        if (config.getStrictness() == 0) {
            // Strictness 0 overrides every denial above, while the error flags stay for reporting.
            usagePolicy.setAllowUsage(true);
        }

        response.setUsagePolicy(usagePolicy);
    }

    private boolean isStillValid(RevocationCheckResponse response) {
        // A response is valid only while nextUpdate is still in the future.
        return response != null && response.getNextUpdate().after(new Date());
    }

    /**
     * Bit 1 is enforce nonce, bit 2 is any nonzero AIA setting (including 2), and bit 4 is
     * leaf-only check. Example: nonce 1, AIA 1, type 0 gives 3.
     */
    private int buildFlags() {
        int flags = 0;
        if (config.getEnforceNonce() == 1) {
            flags = 1;
        }
        if (config.getUseAia() != 0) {
            flags |= 2;
        }
        if (config.getCheckType() == 1) {
            flags |= 4;
        }
        return flags;
    }

    /**
     * Fetches the revocation status response for the certificate from cache
     */
    @Deprecated
    public RevocationCheckResponse getCachedByName(String sha1Alias) {
        // Looked up by SHA-1 fingerprint even though the store method is named for the subject.
        RevocationCheckResponse response = store.findBySubject(sha1Alias);

        if (response == null) {
            Logger.d("RevocationChecker", "Cache entry not found");
        }
        return response;
    }

    public RevocationCheckResponse getCachedResponse(X509Certificate certificate) {
        // The cache key is the leaf's SHA-1 fingerprint, the same key fetchRemoteResponse saves
        // under.
        String key = certUtil.sha1Fingerprint(certificate);
        RevocationCheckResponse response = getCachedByName(key);
        if (response != null) {
            Logger.d("RevocationChecker", "Serving RevocationCheckResponse from cache for: " + response.getSubjectName());
            // The policy is recomputed from the current config on every cache read, so config
            // changes apply to cached entries too.
            applyUsagePolicy(response, 0);
            Logger.d("RevocationChecker", response.toString());
        }
        return response;
    }

    /**
     * Sends a revocation check request and returns the response obtained.
     * Checks the cache for the revocation status first.
     * If the entry is not found, sends a request and fetches response.
     * If entry expired, checks from server and compares the result.
     * @return RevocationCheckResponse
     */
    public RevocationCheckResponse getResponse(X509Certificate[] certificates) {
        // Only the leaf at index 0 is looked up, so the array must not be empty.
        RevocationCheckResponse response = getCachedResponse(certificates[0]);
        if (response == null) {
            // If entry not found in cache, send a request
            response = fetchRemoteResponse(certificates);
        } else if (!isStillValid(response)) {
            // If entry is expired from the cache, send a request and compare results.
            Logger.d("RevocationChecker", "Cached response expired");
            RevocationCheckResponse newResponse = fetchRemoteResponse(certificates);
            // A fresh result that allows usage always replaces the cached one.
            if (newResponse.getUsagePolicy().isAllowUsage()) {
                // If certificate fetched anew is valid. Assign a new response object to response.
                response = newResponse;
            } else if (config.getStrictness() == 1) {
                // Keep the expired cached response only if the responder was not reachable.
                if ((newResponse.getUsagePolicy().getErrorFlags() & 0x80) != 0) {
                    Logger.d("RevocationChecker", "Returning expired cached response as responder not reachable.");
                } else {
                    response = newResponse;
                }
            } else {
                // Otherwise use the new response
                response = newResponse;
            }
        }
        Logger.d("RevocationChecker", response.toString());
        return response;
    }

    public boolean isSetupDone() {
        return SDKContextHolder.getInstance().getSecurePreferences().getBoolean("revocation_check_setup_done", false);
    }

    /**
     * Fetches a new revocation check response from the server.
     * Disallows usage and constructs a response in case of a verification failure.
     * @return RevocationCheckResponse
     */
    public RevocationCheckResponse fetchRemoteResponse(X509Certificate[] certificates) {
        String subjectDN = certificates[0].getSubjectDN().getName();
        // Starts as the status-2 placeholder. If OCSP is off or setup isn't done, it is returned
        // with its default policy, which denies usage.
        RevocationCheckResponse response = new RevocationCheckResponseImpl(subjectDN, config.getTtl());

        if (config.getOcspEnabled() != 0 && isSetupDone()) {

            List<X509Certificate> rootCerts = certificateManager.getCertificatesForMode(config.getPreferredTrustStore());
            int errorFlag = 0;
            // An untrusted chain only adds flag 64, and the check still continues.
            if (!certUtil.isChainTrusted(certificates, rootCerts)) {
                errorFlag |= 64;
            }

            List<X509Certificate> chain;
            // Type 0 checks the whole chain to a root. Otherwise only the leaf is checked, using
            // the server's chain when it has an issuer, or else looking the issuer up among the
            // roots.
            if (config.getCheckType() == 0) {
                Logger.d("RevocationChecker", "Check type : entire chain");
                chain = certUtil.buildChainToRoot(certificates, rootCerts);
            } else {
                Logger.d("RevocationChecker", "Check type : leaf cert");
                if (certificates.length < 2) {
                    chain = certUtil.buildChainWithIssuer(certificates[0], rootCerts);
                } else {
                    chain = Arrays.asList(certificates);
                }
            }

            // No chain could be built. Flag 1 is added, and the placeholder status 2 still denies
            // usage.
            if (chain == null) {
                applyUsagePolicy(response, errorFlag | 1);
            } else if (config.getUseAia() == 0 && TextUtils.isEmpty(config.getUrl())) {
                Logger.e("RevocationChecker", "Revocation check URL not available");
                applyUsagePolicy(response, errorFlag);
            } else {
                CertificateChainAsList certificateAsList = new CertificateChainAsList(chain);
                CertificateChainAsList rootCertsAsList = new CertificateChainAsList(rootCerts);

                String adHocUrl;
                // AIA mode 2 ignores the configured URL. Other modes pass it when set, and an
                // empty URL becomes null.
                if (config.getUseAia() == 2) {
                    adHocUrl = null;
                } else {
                    if (TextUtils.isEmpty(config.getUrl())) {
                        adHocUrl = null;
                    } else {
                        adHocUrl = config.getUrl();
                    }
                }

                // The response is passed in to be updated, and its status is read afterwards to
                // decide caching. A negative return marks a failed check.
                int status = openSsl.smimeCertValidityCheck(certificateAsList, buildFlags(), adHocUrl, response, rootCertsAsList);

                if (status >= 0) {
                    Logger.d("RevocationChecker", "Revocation check result for " + subjectDN + ": " + status);
                } else {
                    Logger.d("RevocationChecker", "Revocation check failed for " + subjectDN + " with reason code: " + status);
                    errorFlag |= 2;
                    // Only this code sets 0x80. Under strictness 1, getResponse uses it to keep an
                    // expired cached entry.
                    if (status == -16) {
                        // Responder not reachable
                        errorFlag |= 0x80;
                    }
                }

                //Sets usage policy for the response
                applyUsagePolicy(response, errorFlag);

                // Cache the response only if its status differs from the initial one.
                if (response.getStatus() != 2) {
                    // The entry is keyed by the leaf fingerprint so getCachedResponse finds it. A
                    // result still at status 2 is never cached and is fetched again next time.
                    Logger.d("RevocationChecker", "Saving result to cache for: " + subjectDN);
                    // Store the response in the cache
                    store.saveResponse(response, certUtil.sha1Fingerprint(certificates[0]));
                }
            }
        }
        return response;
    }
}
