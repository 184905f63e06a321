/*
 * Persists the certificate pinning settings and the pin-check outcomes in a private
 * SharedPreferences file, and writes fetched host keys through the PinDao that the
 * SSLPinningContext supplies. The same object is the settings source the pinning code reads and
 * the listener that pin checks report to, so each accept, reject or verification changes what
 * getVerifiedPinState and getLastTrustResult return afterwards. Writes use apply(), which updates
 * the in-memory preferences at once and saves to disk in the background. reset empties both the
 * preferences and the key store.
 */
package com.lanrilor.certpinning;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanrilor.certpinning.repository.HostRecord;
import com.lanrilor.certpinning.repository.HostSelection;
import com.lanrilor.certpinning.repository.KeyRecord;
import com.lanrilor.certpinning.repository.PinDao;
import com.lanrilor.certpinning.service.PinnedKeys;
import com.lanrilor.net.ServerAddress;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The certificate pinning settings of the app and the results of pin checks, kept in private
 * preferences; the pinned keys themselves go to the {@link PinDao} of the pinning context.
 */
public class PinningOverride implements PinningSettings, PinningListener {
    /**
     * All instances opened on the same application share this file, and therefore share every
     * value below.
     */
    private static final String PREFS = "ssl_pinning";
    private static final String SERVER_URL = "server_url";
    private static final String TRUST_SERVICE_URL = "trust_service_url";
    private static final String PINNING_ACTIVE = "pinning_active";
    private static final String PINNING_REQUIRED = "pinning_required";
    private static final String VERIFIED = "verified_pin";
    private static final String TRUST_RESULT = "trust_result";
    private static final String AD_REACHABLE = "ad_reachable";
    private static final String ETAG = "etag";

    /**
     * Static, so one flag covers the whole process and every instance; volatile, so a value set on
     * one thread is seen on others.
     */
    private static volatile boolean enforced;

    private final SSLPinningContext pinningContext;
    private final SharedPreferences prefs;

    public PinningOverride(SSLPinningContext pinningContext) {
        // The pinning context must also be a Context, or this cast throws ClassCastException.
        this(pinningContext, (Context) pinningContext);
    }

    public PinningOverride(SSLPinningContext pinningContext, Context context) {
        this.pinningContext = pinningContext;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** While set, a pin mismatch fails the connection even when pinning is not required. */
    public static boolean isEnforced() {
        return enforced;
    }

    public static void setEnforced(boolean value) {
        enforced = value;
    }

    public static long getRefreshInterval() {
        // 24 hours, that is 86,400,000 ms; a constant, not read from preferences.
        return TimeUnit.HOURS.toMillis(24);
    }

    public static long getTimeoutMillis() {
        // 1 hour, that is 3,600,000 ms.
        return TimeUnit.HOURS.toMillis(1);
    }

    @Override
    public String getServerUrl() {
        return prefs.getString(SERVER_URL, null);
    }

    public ServerAddress getServerAddress() {
        String url = getServerUrl();
        // An absent or empty URL gives null instead of an address.
        return TextUtils.isEmpty(url) ? null : ServerAddress.create(url, true);
    }

    public String getSettingsUrl() {
        return getServerUrl();
    }

    public String getContentType() {
        return "application/json";
    }

    public void applyHeaders(Map<String, List<String>> headers) {
        // The lookup uses the exact key "ETag", and only its first value is kept; a response
        // without the header leaves the stored value unchanged.
        List<String> etag = headers == null ? null : headers.get("ETag");
        if (etag != null && !etag.isEmpty()) {
            prefs.edit().putString(ETAG, etag.get(0)).apply();
        }
    }

    /** Stores the keys of each host; true when at least one key was stored. */
    public boolean applyPinnedKeys(PinnedKeys pinnedKeys) {
        PinDao dao = pinningContext.getPinDao();
        boolean stored = false;
        for (PinnedKeys.HostKeys entry : pinnedKeys.entries) {
            // Reuses the id of the first stored record for the host, and inserts a new host only
            // when none exists.
            List<HostRecord> hosts = dao.queryHosts(new HostSelection(entry.host));
            long hostId = hosts.isEmpty() ? dao.insertHost(new HostRecord(entry.host)) : hosts.get(0).id;
            // A host with keys k1 and k2 adds two key records and makes the result true; a host
            // with an empty key list is still inserted, but stored stays false.
            for (String key : entry.keys) {
                dao.insertKey(new KeyRecord(hostId, key, null));
                stored = true;
            }
        }
        return stored;
    }

    public void applyTrustedHost(String trustServiceUri) {
        prefs.edit().putString(TRUST_SERVICE_URL, trustServiceUri).apply();
    }

    public void setAutoDiscoveryResult(boolean reachable) {
        prefs.edit().putBoolean(AD_REACHABLE, reachable).apply();
    }

    public void setTrustResult(boolean trusted) {
        prefs.edit().putBoolean(TRUST_RESULT, trusted).apply();
    }

    /** Whether the system trust may stand in when no pinned keys can be fetched. */
    public boolean allowFallback() {
        // Derived from the same flag as isSystemTrustEnabled, so the two always agree; with
        // nothing stored, both are true.
        return !isPinningRequired();
    }

    @Override
    public void setPinningActive(boolean active) {
        prefs.edit().putBoolean(PINNING_ACTIVE, active).apply();
    }

    @Override
    public void reset() {
        // Clears every stored value, including the ETag and the pin results, so the getters fall
        // back to their defaults and the two Boolean getters return null.
        prefs.edit().clear().apply();
        pinningContext.getPinDao().clear();
    }

    @Override
    public boolean isCertificatePinningEnabled() {
        return prefs.getBoolean(PINNING_ACTIVE, false);
    }

    @Override
    public boolean isPinningRequired() {
        return prefs.getBoolean(PINNING_REQUIRED, false);
    }

    @Override
    public boolean isSystemTrustEnabled() {
        return !isPinningRequired();
    }

    @Override
    public Boolean getVerifiedPinState() {
        // Null means no check has reported yet; the contains test is needed because getBoolean
        // alone would return false, which would look like a rejection.
        return prefs.contains(VERIFIED) ? prefs.getBoolean(VERIFIED, false) : null;
    }

    @Override
    public Boolean getLastTrustResult() {
        return prefs.contains(TRUST_RESULT) ? prefs.getBoolean(TRUST_RESULT, false) : null;
    }

    @Override
    public void onPinRejected(String hostname, X509Certificate cert) {
        // The host and certificate are not stored; only the latest outcome is kept, so the last
        // callback wins.
        prefs.edit().putBoolean(VERIFIED, false).apply();
    }

    @Override
    public void onPinAccepted(String hostname, X509Certificate cert) {
        prefs.edit().putBoolean(VERIFIED, true).apply();
    }

    @Override
    public void onPinVerified() {
        // Sets both flags in a single edit, so the verified pin state and the trust result are
        // applied together.
        prefs.edit().putBoolean(VERIFIED, true).putBoolean(TRUST_RESULT, true).apply();
    }
}
