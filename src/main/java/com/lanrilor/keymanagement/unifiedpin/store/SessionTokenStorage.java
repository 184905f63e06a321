/*
 * Keeps the token as a Bundle in a SessionDataLoader named "unified_pin_token", converting with
 * TokenUtil on each read and write, and tells listeners through a TokenNotifier on the given
 * looper. A single static instance is built on the first getInstance call. Storing and refreshing
 * keep the same non-empty rs1 rule as AlarmTokenStorage.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.storage.SessionDataLoader;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;

import java.util.concurrent.TimeUnit;

public class SessionTokenStorage implements TokenStorage{

    private final SessionDataLoader sessionStore;
    private final TokenNotifier listeners;
    private Context context;
    private static SessionTokenStorage instance;

    /**
     * The context must implement UnifiedPinAppContext, because createCurrentToken casts it.
     */
    private SessionTokenStorage(Context context, Looper looper) {
        sessionStore = new SessionDataLoader(context, "unified_pin_token", looper);
        listeners = new TokenNotifier(new Handler(looper));
        this.context = context;
    }

    /**
     * Double-checked creation: only the first call's context and looper are used, and later
     * arguments are ignored.
     */
    public static SessionTokenStorage getInstance(Context context, Looper looper) {
        if (instance == null) {
            synchronized (SessionTokenStorage.class) {
                if (instance == null) {
                    instance = new SessionTokenStorage(context, looper);
                }
            }
        }

        return instance;
    }

    private void notifyTokenChanged(TokenBase token) {
        listeners.notifyListeners(token);
    }

    @Override
    public TokenBase getToken(int timeout, TimeUnit unit) throws InterruptedException {
        // Blocks in the loader for up to the timeout; a null bundle from the loader becomes a null
        // token.
        Bundle bundle = sessionStore.awaitData(timeout, unit);
        return bundle != null ? TokenUtil.fromBundle(bundle) : null;
    }

    @Override
    public void setCachedToken(TokenBase data) {
        // Sets only the loader's local copy; a null token gives a null bundle, the same value
        // resetCachedToken passes.
        sessionStore.setLocalData(TokenUtil.toBundle(data));
    }

    @Override
    public void addListener(TokenListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public boolean isTokenAvailable() {
        return sessionStore.hasData();
    }

    @Override
    public boolean retrieveToken() {
        return sessionStore.requestData();
    }

    @Override
    public boolean storeToken(TokenBase token) {
        boolean result = false;
        // Only a non-null token whose rs1 is not empty (hasRs1 is true when empty) is saved and
        // announced.
        if (token != null && !token.hasRs1()) {
            sessionStore.saveData(TokenUtil.toBundle(token));
            // Listeners get a null storage argument, because TokenNotifier does not pass one.
            notifyTokenChanged(token);
            result = true;
        }
        return result;
    }

    @Override
    public boolean hasCachedToken() {
        return sessionStore.getSessionData() != null;
    }

    @Override
    public TokenBase getCachedToken() {
        Bundle bundle = sessionStore.getSessionData();
        return bundle != null ? TokenUtil.fromBundle(bundle) : null;
    }

    @Override
    public void resetCachedToken() {
        sessionStore.setLocalData(null);
    }

    @Override
    public TokenBase createCurrentToken() {
        TokenCrypto appState = ((UnifiedPinAppContext) context).getPinState();
        return new WrappedKeyData(
                appState.getSalt(),
                appState.getSettings().getUserId(),
                appState.getSettings().getStringAt(1),
                appState.getSettings().getNameAt(1),
                appState.getSettings().getRs1(),
                appState.getSettings().getPzLebox(),
                appState.getSettings().getAuthMetaData(),
                appState.getSettings().getStringAt(2),
                appState.getSettings().getNameAt(2),
                appState.getSettings().getVersion());
    }

    @Override
    public void refreshToken() {
        if (isTokenAvailable()) {
            try {
                // Reads rs1 directly from the bundle under "rs1" and, when it is not empty, stores
                // a token built from current pin state that carries it; unlike AlarmTokenStorage,
                // retrieveToken is not called first.
                Bundle bundle = sessionStore.awaitData(2, TimeUnit.SECONDS);
                if (bundle != null) {
                    byte[] rs1 = bundle.getByteArray("rs1");
                    if (!ByteUtils.isEmpty(rs1)) {
                        final Bundle tokenBundle = new Bundle();
                        createCurrentToken().toBundle(tokenBundle);
                        tokenBundle.putByteArray("rs1", rs1);
                        storeToken(new WrappedKeyData(tokenBundle));
                    }
                }
            } catch (InterruptedException e) {
                Logger.error("SessionTokenStorage", "Unable to get token update");
            }
        }
    }

    @Override
    public void clearToken() {
        // Clears both the saved data and the local copy.
        sessionStore.saveData(null);
        resetCachedToken();
    }
}
