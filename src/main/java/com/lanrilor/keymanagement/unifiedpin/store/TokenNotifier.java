/*
 * Delivers token changes to weakly held listeners on a Handler: notifyListeners copies the set
 * under the lock, then posts one runnable that calls each listener with a null storage argument.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.os.Handler;

import java.util.ArrayList;
import java.util.WeakHashMap;

public class TokenNotifier {
    /**
     * Weak keys drop listeners that nothing else references; the values are unused.
     */
    public final WeakHashMap<TokenStorage.TokenListener, Object> listeners = new WeakHashMap<>();
    public final Handler handler;

    public TokenNotifier(Handler handler) {
        this.handler = handler;
    }

    public void notifyListeners(final TokenBase tokenData) {
        final ArrayList<TokenStorage.TokenListener> listenersCopy;
        synchronized(this) {
            listenersCopy = new ArrayList<>(listeners.keySet());
        }
        this.handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        for (TokenStorage.TokenListener listener : listenersCopy) {
                            listener.onTokenChanged(null, tokenData);
                        }
                    }
                }
        );
    }

    public synchronized void addListener(TokenStorage.TokenListener listener) {
        this.listeners.put(listener, null);
    }
}
