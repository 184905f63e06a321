package com.lanrilor.revocationcheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.codec.StringDecoder;
import com.lanrilor.sdk.certificate.SDKTrustStoreManager;
import com.lanrilor.sdk.certificate.CertificateStore;
import com.lanrilor.sdk.certificate.CertificateStoreImpl;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.CertificateUtils;
import com.lanrilor.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RevocationCheckManager implements RevocationCallback {

    private SDKContext sdkContext;
    private Context context;
    private AWSdkContextOps sdkConfig;
    private CertificateStore certificateStore;
    private CertificateUtils certUtil;
    private OpenSSLManager openSsl;
    private RevocationStatusStore revocationStore;
    private SDKTrustStoreManager certificateManager;

    public RevocationCheckManager() {
        sdkContext = SDKContextHolder.getInstance();
        context = sdkContext.getContext();
        sdkConfig = new AWSdkContextOps();
        certificateStore = new CertificateStoreImpl(context);
        certUtil = new CertificateUtils();
        openSsl = OpenSSLManager.getInstance();
        revocationStore = new RevocationStatusStore(context);
        certificateManager = new SDKTrustStoreManager(sdkContext, sdkConfig, certificateStore, certUtil);
    }

    /**
     * Checks if the revocation check setup is completed
     */
    private boolean isSetupDone() {
        return sdkContext.getSecurePreferences().getBoolean("revocation_check_setup_done", false);
    }

    public RevocationChecker createChecker() {
        return new RevocationChecker(certificateManager, loadConfig(), openSsl, certUtil, revocationStore);
    }

    @Override
    public void onRevocationCheckFailed(final String serverName, final RevocationCheckResponse response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context ctx = SDKContextHolder.getInstance().getContext();
                if (ctx instanceof RevocationCallback) {
                    ((RevocationCallback)ctx).onRevocationCheckFailed(serverName, response);
                } else {
                    Logger.e("RevocationCheckManager", "Revocation check callback failed. Failed to obtain callback instance");
                }
            }
        });
    }

    public boolean isOcspEnabled() {
        return sdkContext.getSecurePreferences().getInt("tls_ocsp_enabled", 0) == 1
                && isSetupDone();
    }

    public RevocationConfig loadConfig() {
        try {
            SharedPreferences sharedPreference = sdkContext.getSecurePreferences();
            int isOcspEnabled = sharedPreference.getInt("tls_ocsp_enabled", 0);
            int enforceNonce = sharedPreference.getInt("tls_revocation_check_enforce_nonce", 0);
            // Preference method resolved by reflection from an encoded name
            Method method = SharedPreferences.class
                    .getMethod(StringDecoder.decode("IFT2ROEIA", '\u009d', '\u0005'), String.class, String.class);
            Object result;
            try {
                result = method.invoke(sharedPreference, new Object[] {"tls_revocation_check_url", ""});
            } catch (InvocationTargetException invocationException) {
                throw invocationException.getCause();
            }
            String revocationUrl = (String) result;
            int certUseAia = sharedPreference.getInt("tls_revocation_check_use_aia", 1);
            int checkType = sharedPreference.getInt("tls_revocation_check_type", 0);
            int ttl = sharedPreference.getInt("tls_revocation_status_ttl", 7);
            int preferredTrustStore = sharedPreference.getInt("tls_revocation_check_preferred_trust_store", 0);
            int strictness = sharedPreference.getInt("tls_revocation_check_strictness_setting", 0);

            RevocationConfig.Builder configBuilder = new RevocationConfig.Builder();
            configBuilder.setOcspEnabled(isOcspEnabled)
                    .setEnforceNonce(enforceNonce)
                    .setUrl(revocationUrl)
                    .setUseAia(certUseAia)
                    .setCheckType(checkType)
                    .setTtl(ttl)
                    .setPreferredTrustStore(preferredTrustStore)
                    .setStrictness(strictness);

            return configBuilder.build();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
