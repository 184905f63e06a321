package com.lanrilor.sdk.certificate;

import android.content.Context;
import android.text.TextUtils;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.storage.KeyStoreManager;
import com.lanrilor.util.Logger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

/**
 * SDK CertificateAuth is responsible for managing access to Certificate Auth features
 */
public class CertificateAuth {

	/**
	 * Taken from SDKContextHolder on first use and kept from then on.
	 */
	private static SDKContext sdkContext;

	/**
	 * Return the Keystore object containing certificates including the Certificate for client Authentication Retrieves
	 * Keystore object containing certs from storage
	 *
	 * @return Keystore object.
	 */
	public static KeyStore getKeyStore() {
		KeyStore result = null;
		KeyStoreManager storageManager = getSdkContext().getStorage();
		// Returns null when storage is unavailable or has no "awIACertAuthAlias" entry.
		if ((storageManager != null) && storageManager.hasEntry("awIACertAuthAlias")) {
			try {
				KeyStore keyStore = storageManager.loadKeyStore("awIACertAuthAlias");
				if (keyStore == null) {
					return null;
				}
				Logger.debug("CertAuth", "Returning Key Store");
				result = keyStore;
			} catch (CertificateException | KeyStoreException e) {
				Logger.error("CertAuth", e);
			}
		}
		return result;
	}

	/**
	 * Asynchronously fetch and store certificates for client Authentication
	 *
	 * @param context Android Context
	 * @param callback Result of the certificate fetch operation is returned to the given callback.
	 * @param storage - settings store used to retrieve data
	 */
	public static void fetchCertificates(final Context context, final AWSdkContextOps.ResultCallback callback, SdkSettingsStore storage) {
		AWSdkContextOps awSdkContextOps = new AWSdkContextOps();
		String certIssuer = storage.getStringValue("CertificatesV2", "CertificateIssuer");
		String certIssuerToken = storage.getStringValue("CertificatesV2", "IssuerToken");
		// A non-empty CertificateSource takes precedence over issuer and token. When neither
		// setting is present, no fetch starts and the callback is never called.
		if (!TextUtils.isEmpty(storage.getStringValue("CertificatesV2", "CertificateSource"))) {
			awSdkContextOps.fetchCertificateAsync(0, context, "awIACertAuthAlias", new AWSdkContextOps.ResultCallback() {
				@Override
				public void onSuccess(int reqId, Object result) {
					// The callback gets the keystore reloaded from storage, which may be null,
					// instead of the fetch result. The request id is always 0.
					callback.onSuccess(0, CertificateAuth.getKeyStore());
				}

				@Override
				public void onFailure(LanriLorSDKException execp) {
					callback.onFailure(execp);
				}
			});
		} else if (!TextUtils.isEmpty(certIssuer) && !TextUtils.isEmpty(certIssuerToken)) {
			awSdkContextOps.fetchCertificateForCertAuthAsync(0, context, "awIACertAuthAlias", certIssuer, certIssuerToken,
					new AWSdkContextOps.ResultCallback() {
						@Override
						public void onSuccess(int reqId, Object result) {
							callback.onSuccess(0, CertificateAuth.getKeyStore());
						}

						@Override
						public void onFailure(LanriLorSDKException execp) {
							callback.onFailure(execp);
						}
					});
		}
	}

	private static SDKContext getSdkContext() {
		if (sdkContext == null) {
			sdkContext = SDKContextHolder.getInstance();
		}
		return sdkContext;
	}
}
