/*
 * TokenStorage that keeps one token in private SharedPreferences, encrypted with AES/GCM under a
 * key held in the hardware-backed key store, plus an in-memory cache. save marshals the token's
 * bundle into a Parcel, encrypts it and stores IV and ciphertext as one Base64 string; load
 * reverses those steps. The cache is filled only by setCachedToken and retrieveToken, which
 * refreshToken calls, and getToken reads the cache before falling back to a fresh decrypt.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import com.lanrilor.crypto.HardwareBackedKeyStore;
import com.lanrilor.crypto.HardwareBackedKeystoreException;
import com.lanrilor.util.Logger;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/**
 * TokenStorage that keeps the token in private preferences, encrypted (AES/GCM) under a key of
 * the hardware-backed key store, with one shared instance.
 */
public class KeystoreKeyHandler implements TokenStorage {
    private static final String TAG = "KeystoreKeyHandler";
    private static final String KEY_ALIAS = "unified_pin_token_key";
    private static final String PREFS = "unified_pin_keystore";
    private static final String TOKEN = "token";

    private static KeystoreKeyHandler instance;

    private final Context context;
    private final Looper looper;
    private final HardwareBackedKeyStore keyStore;
    private final TokenNotifier listeners;
    private TokenBase cachedToken;

    private KeystoreKeyHandler(Context context, Looper looper) throws HardwareBackedKeystoreException {
        this.context = context;
        this.looper = looper;
        this.keyStore = HardwareBackedKeyStore.Companion.getInstance();
        // The key is created once and reused, since a new key could not decrypt a token already
        // stored.
        if (!keyStore.exists(KEY_ALIAS)) {
            keyStore.createAESKey(KEY_ALIAS);
        }
        this.listeners = new TokenNotifier(new Handler(looper));
    }

    /** The first caller's context and looper build the instance. */
    public static synchronized KeystoreKeyHandler getInstance(Context context, Looper looper) throws HardwareBackedKeystoreException {
        // Later calls get this first instance whatever context and looper they pass.
        if (instance == null) {
            instance = new KeystoreKeyHandler(context, looper);
        }
        return instance;
    }

    /** Usable only when the key lives in secure hardware. */
    public boolean isUsable() throws HardwareBackedKeystoreException {
        return keyStore.isInSecureHardware(KEY_ALIAS);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private TokenBase load() {
        // Stored layout: a 12-byte IV, then the ciphertext with the 16-byte GCM tag appended; a
        // 100-byte marshalled bundle becomes 12 + 116 = 128 bytes before Base64.
        String stored = prefs().getString(TOKEN, null);
        if (stored == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(KEY_ALIAS), new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
            // A wrong key or altered data fails the tag check with AEADBadTagException, a
            // GeneralSecurityException, so load returns null.
            byte[] plain = cipher.doFinal(data, 12, data.length - 12);
            parcel.unmarshall(plain, 0, plain.length);
            // Unmarshalling leaves the position at the end, so it is rewound before readBundle.
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(getClass().getClassLoader());
            return bundle != null ? TokenUtil.fromBundle(bundle) : null;
        } catch (GeneralSecurityException | HardwareBackedKeystoreException e) {
            Logger.error(TAG, "could not read token", e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    private boolean save(TokenBase token) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(TokenUtil.toBundle(token));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates one for each save, read back afterwards
            // with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(KEY_ALIAS));
            byte[] cipherText = cipher.doFinal(parcel.marshall());
            // copyOf puts the IV in the first 12 bytes and sizes the array for the ciphertext
            // copied in after it.
            byte[] data = Arrays.copyOf(cipher.getIV(), 12 + cipherText.length);
            System.arraycopy(cipherText, 0, data, 12, cipherText.length);
            // commit writes synchronously, and its result is returned, so a failed write reports
            // false.
            return prefs().edit().putString(TOKEN, Base64.encodeToString(data, Base64.NO_WRAP)).commit();
        } catch (GeneralSecurityException | HardwareBackedKeystoreException e) {
            Logger.error(TAG, "could not store token", e);
            return false;
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public TokenBase getToken(int timeout, TimeUnit timeUnit) {
        // With nothing cached this decrypts from storage on each call and does not fill the cache.
        return hasCachedToken() ? cachedToken : load();
    }

    @Override
    public void setCachedToken(TokenBase tokenData) {
        cachedToken = tokenData;
    }

    @Override
    public void addListener(TokenListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public boolean isTokenAvailable() {
        // Checks only that a value is stored, not that it decrypts.
        return prefs().contains(TOKEN);
    }

    @Override
    public boolean retrieveToken() {
        cachedToken = load();
        return cachedToken != null;
    }

    @Override
    public boolean storeToken(TokenBase token) {
        // Same acceptance rule as the other storages: a null token or one with rs1 is rejected.
        if (token == null || token.hasRs1() || !save(token)) {
            return false;
        }
        // Listeners hear of the token only after it was encrypted and written; the cache is left
        // as it was.
        listeners.notifyListeners(token);
        return true;
    }

    @Override
    public boolean hasCachedToken() {
        return cachedToken != null;
    }

    @Override
    public TokenBase getCachedToken() {
        return cachedToken;
    }

    @Override
    public void resetCachedToken() {
        cachedToken = null;
    }

    @Override
    public TokenBase createCurrentToken() {
        // Building the current token is handed to the SessionTokenStorage instance for the same
        // context and looper.
        return SessionTokenStorage.getInstance(context, looper).createCurrentToken();
    }

    @Override
    public void refreshToken() {
        retrieveToken();
    }

    @Override
    public void clearToken() {
        // Once this commit succeeds, isTokenAvailable is false and reads from storage return null.
        prefs().edit().remove(TOKEN).commit();
        resetCachedToken();
    }
}
