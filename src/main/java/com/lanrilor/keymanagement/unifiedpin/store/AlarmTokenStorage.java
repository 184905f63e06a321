/*
 * Keeps a token inside the extras of a PendingIntent held by AlarmManager, with a memory copy in
 * cachedToken. storeToken bundles the token into the intent and arms a one-year alarm.
 * retrieveToken fires that alarm almost at once, and getToken blocks on this object's monitor
 * until storeToken or a failed retrieveToken calls notifyAll. getCachedToken can also read the
 * token straight back out of the intent, and listeners hear of each stored token on the looper
 * given to the constructor.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanrilor.keymanagement.UnifiedPinService;
import com.lanrilor.keymanagement.unifiedpin.UnifiedPinKeys;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.util.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

public class AlarmTokenStorage implements TokenStorage {

    private final Context context;
    private final AlarmManager alarmManager;
    /**
     * Weak keys let a listener that nothing else references drop out without removal; the values
     * are unused.
     */
    private final WeakHashMap<TokenListener, Object> listeners = new WeakHashMap<>();
    private final Handler handler;
    /**
     * Memory copy of the last stored or loaded token; null when only the intent holds one.
     */
    private TokenBase cachedToken = null;
    /**
     * Set by a retrieveToken that found a stored intent and cleared by storeToken; getToken waits
     * only while it is true.
     */
    private boolean retrieving = false;

    /**
     * The context must also implement UnifiedPinAppContext, because buildIntent and
     * createCurrentToken cast it.
     */
    public AlarmTokenStorage(Context context, Looper looper) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.handler = new Handler(looper);
    }

    /**
     * Every call builds the same action, component and extras apart from "data". PendingIntent
     * matching ignores extras, so a lookup with a null token finds the intent that storeToken
     * saved with data, and request code 0 keeps a single such slot.
     */
    private Intent buildIntent(TokenBase tokenData) {
        Intent intent = new Intent("com.lanrilor.unifiedpin.intent.action.TOKEN_STORAGE")
                .setComponent(UnifiedPinService.getComponentName(context))
                .putExtra("service", ((UnifiedPinAppContext) context).getController().getServiceComponent(context))
                .putExtra("channel_id", UnifiedPinKeys.buildChannelKey(context));
        if (tokenData != null) {
            final Bundle bundle = new Bundle();
            intent.putExtra("data", toBundleToken(tokenData).toBundle(bundle));
        }
        return intent;
    }

    /**
     * Copies the token into a new WrappedKeyData with pzLebox passed as null, so that value never
     * travels in the intent.
     */
    private TokenBase toBundleToken(TokenBase tokenData) {
        return new WrappedKeyData(tokenData.rs1,
                tokenData.timestamp,
                tokenData.encodeField(1),
                tokenData.decodeField(1),
                tokenData.dkSalt,
                null,// pzLebox is left out
                tokenData.authMetaData,
                tokenData.encodeField(2),
                tokenData.decodeField(2),
                tokenData.version
        );
    }

    /**
     * The set is copied under the lock so addListener can run while callbacks are pending; the
     * callbacks then run on the handler's looper, not the caller's thread.
     */
    private void notifyListeners(final TokenBase tokenData) {
        final ArrayList<TokenListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners.keySet());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (TokenListener listener : copy) {
                    listener.onTokenChanged(AlarmTokenStorage.this, tokenData);
                }
            }
        });
    }

    @Override
    public synchronized TokenBase getToken(final int timeout, final TimeUnit unit) throws InterruptedException {
        // Waits at most once, for up to the timeout; wait releases this monitor so storeToken or
        // retrieveToken can enter and call notifyAll. With no retrieval pending, the cached token,
        // possibly null, is returned at once.
        if (retrieving) {
            Logger.debug("PBEChannelToken", "getToken: retrieval in progress. waiting from thread " + Thread.currentThread().getName());
            wait(unit.toMillis(timeout));
        }
        return cachedToken;
    }

    @Override
    public void setCachedToken(TokenBase data) {
        Logger.debug("PBEChannelToken", "setCachedToken: " + (cachedToken != null ? cachedToken.isEmpty() : null));
        cachedToken = data;
    }

    @Override
    public synchronized void addListener(TokenListener listener) {
        listeners.put(listener, null);
    }

    @Override
    public synchronized boolean isTokenAvailable() {
        // FLAG_NO_CREATE makes getService return null instead of creating an intent, so this only
        // detects one that storeToken left behind.
        Intent intent = buildIntent(null);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        return hasCachedToken() || pendingIntent != null;
    }

    @Override
    public synchronized boolean retrieveToken() {
        Logger.debug("PBEChannelToken", "retrieveToken from AM");
        Intent intent = buildIntent(null);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        // retrieving is set only when a stored intent exists; otherwise any waiters are woken at
        // once and getToken returns whatever is cached.
        retrieving = pendingIntent != null;
        if (retrieving) {
            // Each branch fires the stored intent about 1 ms from now on the elapsed-realtime
            // clock with a wakeup: setExact on API 20 to 22, setExactAndAllowWhileIdle from API 23
            // so Doze does not defer it, and plain set on API 19 and below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1, pendingIntent);
            }
        } else {
            Logger.debug("PBEChannelToken", "retrieveToken: token not available in storage. notifyAll from thread " + Thread.currentThread().getName());
            notifyAll();
        }
        return retrieving;
    }

    @Override
    public synchronized boolean storeToken(TokenBase token) {
        boolean result = false;
        Logger.debug("PBEChannelToken", "storeToken: " + (token != null ? token.isEmpty() : null));
        // Proceeds only for a non-null token whose rs1 is not empty, since hasRs1 returns true for
        // an empty rs1; otherwise nothing changes and false is returned.
        if (token != null && !token.hasRs1()) {
            Intent intent = buildIntent(token);
            // FLAG_UPDATE_CURRENT replaces the extras of a matching intent, so the newest token
            // overwrites the previous one.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            cachedToken = token;
            // 31536000000 ms is 365 days; the non-wakeup alarm keeps the intent registered with
            // AlarmManager, where FLAG_NO_CREATE lookups find it, until then or until clearToken.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 31536000000L, pendingIntent);
            Logger.debug("PBEChannelToken", "storeToken: notifyAll from thread " + Thread.currentThread().getName());
            // retrieving is cleared and the cache set before notifyAll, so a thread woken in
            // getToken returns this token.
            retrieving = false;
            setCachedToken(token);
            notifyAll();
            notifyListeners(token);
            result = true;
        }
        return result;
    }

    @Override
    public synchronized boolean hasCachedToken() {
        return cachedToken != null;
    }

    @Override
    public synchronized TokenBase getCachedToken() {
        // Falls back to the stored intent only when nothing is cached; the "data" extra is parsed
        // by TokenUtil.fromBundle, which gives null for a missing bundle.
        if (cachedToken == null) {
            final Intent intent = getPendingIntentData();
            if (intent != null) {
                cachedToken = TokenUtil.fromBundle(intent.getParcelableExtra("data"));
            }
        }
        return cachedToken;
    }

    @Override
    public void resetCachedToken() {
        Logger.debug("PBEChannelToken", "resetCachedToken to null");
        this.cachedToken = null;
    }

    @Override
    public TokenBase createCurrentToken() {
        TokenCrypto appState = ((UnifiedPinAppContext) context).getPinState();
        return new WrappedKeyData(appState.getSalt(),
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
        // Fires the stored intent, waits up to 2 seconds for storeToken, and if the result has a
        // non-empty rs1, stores a token built from current pin state with that rs1 put into its
        // bundle.
        if (isTokenAvailable()) {
            try {
                retrieveToken();
                TokenBase token = getToken(2, TimeUnit.SECONDS);
                if (token != null && !token.hasRs1()) {
                    final Bundle bundle = new Bundle();
                    createCurrentToken().toBundle(bundle);
                    bundle.putByteArray("rs1", token.getRs1());
                    storeToken(new WrappedKeyData(bundle));
                }
            } catch (InterruptedException e) {
                // Interruption abandons the refresh and is only logged.
                Logger.error("AlarmManagerTokenStorag", "Unable to get token update");
            }
        }
    }

    @Override
    public void clearToken() {
        Logger.debug("PBEChannelToken", "clearToken " + Thread.currentThread().getName());
        Intent intent = buildIntent(null);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        // Without a stored intent there is nothing to cancel; cachedToken is left as is, so
        // hasCachedToken may still be true.
        if (pendingIntent != null) {
            // Cancel the currently scheduled alarm
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent itself, not only the alarm, makes later FLAG_NO_CREATE
            // lookups return null, so isTokenAvailable and retrieveToken see no stored token.
            pendingIntent.cancel();
        }
    }

    /**
     * Gets the pending intent data stored in this pending intent if it exists.
     *
     * @return The intent attached to this pending intent or null if one does not exist.
     */
    public synchronized Intent getPendingIntentData() {
        // PendingIntent has no public getter for its Intent, so getIntent is found by reflection.
        // If no stored intent exists, invoking on null throws, and that, like any other failure,
        // yields null.
        Intent intent = buildIntent(null);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        Intent result;
        try {
            Method getOperation = PendingIntent.class.getDeclaredMethod("getIntent");
            result = (Intent) getOperation.invoke(pendingIntent);
        } catch (Exception e) {
            Logger.error("Unable to get pending operation from reflection", e);
            result = null;
        }
        return result;
    }
}
