/*
 * A SecurePreferenceStore of type 3 whose string values are encrypted on write by
 * CredentialSecureEditor and decrypted on read in getString. Both sides use the same
 * OpenSSLManager and CredentialSecureKey singletons, so the reading and writing paths apply the
 * same key. Only getString is overridden for reading; other getters come unchanged from the base
 * store.
 */
package com.lanrilor.sdk.context;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.StringUtils;

import java.nio.charset.Charset;

public class CredentialSecurePreferences extends SecurePreferenceStore {
    /**
     * The context passed to the key provider; it is kept separately from the base class's own
     * context.
     */
    private Context context3;
    private OpenSSLManager cryptoHelper;
    private CredentialSecureKey keyProvider;

    public CredentialSecurePreferences(Context context) {
        super(3, context);
        context3 = context;
        cryptoHelper = OpenSSLManager.getInstance();
        keyProvider = CredentialSecureKey.getInstance();
    }

    @Override
    public SharedPreferences.Editor edit() {
        // Each call returns a new editor that shares this store, crypto helper and key provider.
        return new CredentialSecureEditor(this, cryptoHelper, context3, keyProvider);
    }

    @Override
    public String getString(String key, String defVal) {

        String value = super.getString(key, defVal);

        // Empty values, and values that are not Base64, are returned unchanged.
        if (!TextUtils.isEmpty(value) && StringUtils.isBase64(value)) {
            byte[] valueToDecrypt = Base64.decode(value, Base64.DEFAULT);

            // Only values carrying a valid header are decrypted; others are returned as stored
            if (cryptoHelper.hasValidHeader(valueToDecrypt)) {
                byte[] resultBytes = cryptoHelper.extractLengthPrefixed(keyProvider.getKey(context3), valueToDecrypt);
                // The extracted bytes are passed through AesCipher.crypt with 100 and then decoded
                // with the platform default charset, the same charset the editor used when
                // encoding.
                byte[] data = AesCipher.crypt(resultBytes, 100);
                // A null result turns the read into null, not into defVal.
                value = data == null ? null : new String(data, Charset.defaultCharset());
            }
        }
        return value;
    }
}
