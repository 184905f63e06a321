/*
 * Keeps a set of configured CA certificates in step with the CertificatesV2 configuration section
 * and exposes them as trust anchors, alone or together with the platform's trusted issuers.
 * updateSDKTrustStore first runs computeBundleResult, which fetches each configured issuer's
 * certificate when storage lacks it and records trusted ones in the CertificateStore. It then runs
 * computeUpdateResult, which compares the stored aliases with the configured issuers, and merges
 * both results into one UpdateResult. scheduleTrustStoreUpdate runs that update on a task queue.
 */
package com.lanrilor.sdk.certificate;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.core.task.TaskResult;
import com.lanrilor.sdk.ConfigStore;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.storage.KeyStoreManager;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.CertificateUtils;
import com.lanrilor.util.Logger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SDKTrustStoreManager {

    /** Outcome of a trust store update: 0 the store changed, 1 nothing changed, 2 a fetch failed. */
    @IntDef({0, 1, 2})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UpdateResult {
    }

    private AWSdkContextOps fetcher;
    /**
     * Holds the configured certificates by alias: computeBundleResult adds to it,
     * computeUpdateResult reads its aliases, and getConfiguredCertificates returns its contents.
     */
    private CertificateStore issuerChecker;
    private CertificateUtils validator;
    private SDKContext sdkContext;

    public SDKTrustStoreManager() {
        this.sdkContext = SDKContextHolder.getInstance();
        this.fetcher = new AWSdkContextOps();
        this.validator = new CertificateUtils();
        this.issuerChecker = new CertificateStoreImpl(sdkContext.getContext());
    }

    public SDKTrustStoreManager(SDKContext sdkContext, AWSdkContextOps awSdkContextOps, CertificateStore issuerChecker, CertificateUtils certificateUtils) {
        this.sdkContext = sdkContext;
        this.fetcher = awSdkContextOps;
        this.issuerChecker = issuerChecker;
        this.validator = certificateUtils;
    }

    /**
     * Returns the store's result for adding the certificate under the alias; computeBundleResult
     * treats 0 as a change.
     */
    private int verifyIssuer(final String issuer, final X509Certificate cert) {
        return this.issuerChecker.addCertificate(issuer, cert);
    }

    /**
     * Blocks until the asynchronous fetch finishes. An interrupt or an execution failure is logged
     * and yields null, which computeBundleResult counts as a failed fetch.
     */
    private TaskResult fetchCertificate(CertificateRequest request, Context context) {
        Logger.debug("CertificateManager", "fetching cert " + request.getAlias());
        TaskResult r = null;
        try {
            r = (TaskResult)this.fetcher.fetchCertificate(context, request.getAlias(), request.getIssuer(), request.getToken()).get();
        } catch (InterruptedException | ExecutionException e) {
            Logger.error("CertificateManager", "fetchCertificate for " + request.getAlias() + " failed. ", e);
        }
        return r;
    }

    /**
     * Only a CA certificate that the validator does not flag as spoofed is accepted.
     */
    private boolean isTrustedCertificate(X509Certificate cert) {
        return this.validator.isCaCertificate(cert) && !this.validator.isSpoofed(cert);
    }

    /**
     * With no CertificatesV2 section, or an empty one, only the stale-alias check runs, with a
     * null list, so every stored alias counts as removed.
     */
    @UpdateResult
    public int updateSDKTrustStore(Context context) {
        Logger.debug("CertificateManager", "updateSDKTrustStore");
        int updateStatus;
        // get get relevant bundles and add appropriate certificate(s)
        Bundle cb = this.sdkContext.getConfiguration().getBundleSection("CertificatesV2");
        if (cb == null) {
            updateStatus = computeUpdateResult(null);
        } else {
            Set<String> alias = cb.keySet();
            if (alias == null || alias.isEmpty()) {
                updateStatus = computeUpdateResult(null);
            } else {
                int bundleStatus = computeBundleResult(context);
                // Get the current list of issuers
                List<String> curCertIssuers = new ArrayList<>();
                for (String curAlias : alias) {
                    Bundle certBundle = cb.getBundle(curAlias);
                    if (certBundle != null) {
                        curCertIssuers.add(certBundle.getString("CertificateIssuer"));
                    }
                }
                // Compares the stored aliases with the issuers named in the bundles; a bundle
                // without a CertificateIssuer contributes null.
                int issuerStatus = computeUpdateResult(curCertIssuers);
                // a status of 2 from either side wins, then 0, otherwise 1
                if (bundleStatus == 2 || issuerStatus == 2) {
                    updateStatus = 2;
                } else if (bundleStatus == 0 || issuerStatus == 0) {
                    updateStatus = 0;
                } else {
                    updateStatus = 1;
                }
            }
        }
        // For example, a bundle result of 1 and an issuer result of 0 return 0, while 0 and 2
        // return 2.
        return updateStatus;
    }

    @UpdateResult
    public int computeUpdateResult(List<String> currentIssuerList) {
        @UpdateResult int issuerResult = 1;
        List<String> issuers = this.issuerChecker.getAliases();
        for (String s : issuers) {
            if (currentIssuerList == null || !currentIssuerList.contains(s)) {
                // this alias is no longer among the configured issuers
                if (this.issuerChecker.hasAlias(s) && issuerResult == 1) {
                    issuerResult = 0;
                } else {
                    issuerResult = 2;
                }
            }
        }
        return issuerResult;
    }

    /**
     * Mode 1 gives the configured certificates only, mode 0 gives them followed by the system
     * ones, and any other value gives an empty list.
     */
    public List<X509Certificate> getCertificatesForMode(int trustMode) {
        List<X509Certificate> certs = new ArrayList<>();
        if (trustMode == 1) {
            certs.addAll(getConfiguredCertificates());
        } else if (trustMode == 0) {
            certs.addAll(getConfiguredCertificates());
            certs.addAll(getSystemCertificates());
        }
        return certs;
    }

    /**
     * Does nothing unless the enableSDKTrustStore flag is on; the update runs later on the task
     * queue and its result is discarded.
     */
    public void scheduleTrustStoreUpdate() {
        if (ConfigStore.isEnabled(this.sdkContext.getContext(), "enableSDKTrustStore")) {
            TaskQueueManager.getInstance().submit("updateSDKTrustStore", new Runnable() {
                @Override
                public void run() {
                    final Context context = sdkContext.getContext();
                    updateSDKTrustStore(context);
                }
            });
        }
    }

    // Computes the result of running an update via the Certificate bundle.
    @UpdateResult
    public int computeBundleResult(Context context) {
        // Expects the section to exist, since keySet on a null section throws; updateSDKTrustStore
        // checks for null before calling.
        Bundle cb = this.sdkContext.getConfiguration().getBundleSection("CertificatesV2");
        Set<String> certPackages = cb.keySet();
        KeyStoreManager manager = this.sdkContext.getStorage();

        // 1 means nothing changed. It becomes 0 when a trusted certificate is recorded while it is
        // still 1, and 2 on any failed fetch, after which no later success lowers it.
        int returnStatus = 1;
        // prepare for the certificate fetch
        for (String curEntry : certPackages) {
            Bundle certificateBundle = cb.getBundle(curEntry);
            if (certificateBundle != null) {
                String certIssuer = certificateBundle.getString("CertificateIssuer");
                String token = certificateBundle.getString("IssuerToken");
                String configuredPkgId = certificateBundle.getString("ConfigurationGroupID");
                // Entries lacking an issuer, a token or a configuration group id are skipped
                // without affecting the result.
                if (!TextUtils.isEmpty(certIssuer) && !TextUtils.isEmpty(token) && !TextUtils.isEmpty(configuredPkgId)) {
                    CertificateRequest request = new CertificateRequest(certIssuer, token, certIssuer, configuredPkgId);
                    if (request.isValid()) {
                        boolean skipOut;
                        // An issuer already in storage is not fetched again, but its certificate
                        // still goes through the trust check below.
                        if (manager.hasEntry(certIssuer)) {
                            skipOut = true;
                        } else {
                            skipOut = false;
                        }

                        if (skipOut) {
                            // this means that the certificate is already in the store and we should skip storing it again.
                        } else {
                            TaskResult fetchResult = fetchCertificate(request, context);
                            if (fetchResult != null && fetchResult.isSuccess()) {
                                // we are good to continue on as normal and fall through.
                            } else if (fetchResult != null && !fetchResult.isSuccess() && fetchResult.getResultCode() == 75) {
                                Logger.warn("CertificateManager", "Cert fetch for " + request.getAlias() + " fetched SCEP instructions. Ignoring.");
                                continue;
                            } else {
                                Logger.warn("CertificateManager", "Cert fetch for " + request.getAlias() + " not success");
                                returnStatus = 2;
                                continue;
                            }
                        }

                        // Read back from storage after the fetch, so a fetch that stored nothing
                        // leaves the status unchanged.
                        X509Certificate fetchedCertificate = manager.getCertificate(request.getAlias());
                        if (fetchedCertificate != null) {
                            if (isTrustedCertificate(fetchedCertificate)) {
                                int issuerResult = verifyIssuer(request.getAlias(), fetchedCertificate);
                                if (issuerResult == 0 && returnStatus == 1) {
                                    // Certificate from config is valid.
                                    returnStatus = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        return returnStatus;
    }

    public List<X509Certificate> getSystemCertificates() {
        List<X509Certificate> trustedCerts = new ArrayList<>();
        try {
            // fetch the installed trust manager.
            TrustManagerFactory installedTrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            installedTrustManager.init((KeyStore) null);

            for (TrustManager tm : installedTrustManager.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    X509Certificate[] systemtrustedCerts = ((X509TrustManager)tm).getAcceptedIssuers();
                    // Returns the accepted issuers of the first X509 trust manager only; an empty
                    // list comes back if there is none or the factory fails.
                    return new ArrayList<>(Arrays.asList(systemtrustedCerts));
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            Logger.error("CertificateManager", "Failed to get trusted certs", e);
        }
        return trustedCerts;
    }

    public List<X509Certificate> getConfiguredCertificates() {
        return this.issuerChecker.getCertificates();
    }
}
