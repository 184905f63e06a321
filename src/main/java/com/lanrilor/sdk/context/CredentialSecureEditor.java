/*
 * An editor for CredentialSecurePreferences that encrypts non-empty string values before handing
 * them to the SecurePreferencesEditor base. The key comes from CredentialSecureKey for the stored
 * context, and OpenSSLManager.encryptPadded produces the ciphertext. The ciphertext is stored
 * Base64-encoded, which lets the reading side recognise and decode it.
 */
package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.ReportAdapterUtil;

import java.nio.charset.Charset;

public class CredentialSecureEditor extends SecurePreferencesEditor {

    private Context context;
    private OpenSSLManager cryptoHelper;
    private CredentialSecureKey keyProvider;

    public CredentialSecureEditor(SecurePreferenceStore secureStore, OpenSSLManager cryptoHelper, Context context, CredentialSecureKey keyProvider) {
        super(secureStore);
        this.context = context;
        this.cryptoHelper = cryptoHelper;
        this.keyProvider = keyProvider;
    }

    @Override
    public synchronized SharedPreferences.Editor putString(String key, String value) {
        SharedPreferences.Editor result;

        if (!TextUtils.isEmpty(value)) {
            byte[] encryptedData = cryptoHelper.encryptPadded(keyProvider.getKey(context), value.getBytes(Charset.defaultCharset()));

            // When encryption yields null, the failure is reported and the plaintext is stored;
            // getString returns such a value as stored unless it decodes to bytes with a valid
            // header.
            if(encryptedData == null) {

                ReportAdapterUtil.reportErrors(context, PreferenceErrorListener.PreferenceErrorCode.PREFERENCE_WRAP_FAILURE, "CredentialSecurePreferences insert failed");
                result = super.putString(key, value);
            } else {
                result = super.putString(key, Base64.encodeToString(encryptedData, Base64.DEFAULT));
            }

        } else {
            // Null and empty values skip encryption and are stored exactly as given.
            result = super.putString(key, value);
        }

        return result;
    }
}
