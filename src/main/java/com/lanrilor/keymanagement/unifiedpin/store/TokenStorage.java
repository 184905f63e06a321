/*
 * Common contract for AlarmTokenStorage and SessionTokenStorage: retrieve, wait for, cache, store,
 * refresh and clear a TokenBase, and notify listeners.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import java.util.concurrent.TimeUnit;

/**
 * Token Storage
 */

public interface TokenStorage {
    TokenBase getToken(int timeout, TimeUnit timeUnit) throws InterruptedException;
    void setCachedToken(TokenBase tokenData);
    void addListener(TokenStorage.TokenListener listener);
    boolean isTokenAvailable();
    boolean retrieveToken();
    boolean storeToken(TokenBase token);
    boolean hasCachedToken();
    TokenBase getCachedToken();
    void resetCachedToken();
    TokenBase createCurrentToken();
    void refreshToken();
    void clearToken();

    /**
     * The storage argument is null when the change is sent through TokenNotifier.
     */
    public interface TokenListener {
        void onTokenChanged(TokenStorage storage, TokenBase tokenData);
    }
}
