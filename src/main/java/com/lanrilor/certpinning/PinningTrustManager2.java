/*
 * Decides whether a server certificate chain is trusted by matching the leaf certificate's
 * public-key pin against pins from the pin database. Construction creates the platform default
 * trust manager and caches the first stored host's pins as pin to (host, certificate or null).
 * With an empty cache, checks go to the system trust manager; otherwise the pin must match, its
 * host must equal the peer or target host, and any cached certificate must carry an equal public
 * key, after which the certificate is saved to the database and the cache. Pinning failures notify
 * the listener, then rethrow or fall back to system trust.
 */
package com.lanrilor.certpinning;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.certpinning.repository.HostIdSelection;
import com.lanrilor.certpinning.repository.HostRecord;
import com.lanrilor.certpinning.repository.KeyRecord;
import com.lanrilor.certpinning.repository.KeySelection;
import com.lanrilor.certpinning.repository.PinDao;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.sdk.context.SDKContextHolder;
import com.lanrilor.util.Logger;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

class PinningTrustManager2 extends PinningTrustManager {

    private static final String TAG = "CertPinningTrustMgr";

    /**
     * Cache keyed by the hex key pin; each value pairs the pinned host name with the last
     * certificate seen for that pin, or null if none has been stored. It is filled once in the
     * constructor, and afterwards only entries already present are updated.
     */
    private final HashMap<String, Pair<String, X509Certificate>> pins;
    /**
     * Host the caller asked to connect to; used as the fallback match when the peer's resolved
     * name differs from the pinned host, and as the name passed to the listener.
     */
    private final String targetHost;
    private final SSLPinningContext pinningContext;
    private final X509HostnameVerifier hostnameVerifier;

    private final PinningSettings settings;
    private final PinningListener listener;

    /**
     * Platform default trust manager, used when no pins are cached and as the fallback when a
     * pinning failure is neither enforced nor required.
     */
    private X509TrustManager systemTrustManager;

    PinningTrustManager2(String targetHost) {
        this(targetHost, SDKContextHolder.getInstance());
    }

    PinningTrustManager2(String targetHost, SDKContext context) {
        // The certificate-pinning object must also implement PinningListener and the Android
        // context must be an SSLPinningContext, or these casts throw ClassCastException.
        this(targetHost, (SSLPinningContext) context.getContext(), context.getCertificatePinning(), (PinningListener) context.getCertificatePinning());
    }

    PinningTrustManager2(String targetHost, SSLPinningContext context, PinningSettings settings, PinningListener listener) {
        pins = new HashMap<>();
        this.targetHost = targetHost;
        this.pinningContext = context;
        this.settings = settings;
        this.listener = listener;
        this.hostnameVerifier = new StrictHostnameVerifier();
        // Runs last because loading pins reads pinningContext, which has to be assigned first.
        initTrustManager();
    }

    /**
     * Returns the first key record the selection matches, or null when the query returns none;
     * storeCertificate passes the pin upper-cased.
     */
    private KeyRecord findPin(String pin) {
        //noinspection ConstantConditions
        final PinDao keyDao = pinningContext.getPinDao();
        final KeySelection keySelection = new KeySelection(pin);
        final List<KeyRecord> records = keyDao.queryKeys(keySelection);
        return records.size() > 0 ? records.get(0) : null;
    }

    /**
     * The pin is the hex form of the certificate's encoded public key, upper-cased, so only the
     * key and not the rest of the certificate takes part in matching.
     */
    private String getPinForCertificate(X509Certificate cert) {
        byte[] publicKeyBytes = cert.getPublicKey().getEncoded();
        return toHex(publicKeyBytes).toUpperCase();
    }

    private static String toHex(byte[] bytes) {
        // BigInteger with signum 1 reads the bytes as an unsigned magnitude, so a leading byte
        // above 0x7F does not make the value negative and no minus sign appears.
        return String.format("%40x", new BigInteger(1, bytes));
    }

    /**
     * Reads only the first record returned by queryAllHosts and turns each of its key records into
     * (pin, (host, certificate)); a record with no certificate bytes gets a null certificate, and
     * one whose bytes fail to parse is logged and left out. Returns an empty list when there are
     * no hosts.
     */
    private List<Pair<String, Pair<String, X509Certificate>>> loadPins() {
        List<Pair<String, Pair<String, X509Certificate>>> certList = Collections.emptyList();
        //noinspection ConstantConditions
        final PinDao hostDao = pinningContext.getPinDao();
        final List<HostRecord> hostRecords = hostDao.queryAllHosts();
        if (hostRecords.size() > 0) {
            try {
                final CertificateFactory factory = CertificateFactory.getInstance("X.509");
                final HostRecord hostRecord = hostRecords.get(0);
                final List<KeyRecord> k = hostDao.queryKeys(new HostIdSelection(hostRecord.id));
                int size = k.size();
                Logger.debug(TAG, "loadCerts: loading %d pins for host %s", size, hostRecord.host);

                certList = new ArrayList<>(size);
                for (KeyRecord keyRecord : k) {
                    if (keyRecord.cert != null) {
                        try {
                            final X509Certificate x509 = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(keyRecord.cert));
                            certList.add(new Pair<>(keyRecord.key, new Pair<>(hostRecord.host, x509)));
                        }
                        catch (CertificateException e1) {
                            Logger.info(TAG, "could not read certificate", e1);
                        }
                    } else {
                        certList.add(new Pair<>(keyRecord.key, new Pair<>(hostRecord.host, (X509Certificate) null)));
                    }
                }
            }
            catch (CertificateException e) {
                // A missing X.509 factory is treated as unrecoverable and surfaces as an unchecked
                // exception out of the constructor.
                throw new RuntimeException("could not get x509 certificate factory", e);
            }
        }
        return certList;
    }

    /**
     * Passes when the host stored with the pin equals, ignoring case, either the peer's host name
     * or targetHost, and throws SSLPinningCertificateException otherwise; an empty host name is
     * replaced by the literal address first.
     */
    private void verifyHostPin(InetAddress inetAddress, String pin) throws CertificateException {
        String hostname = inetAddress.getHostName();
        if (TextUtils.isEmpty(hostname)) {
            hostname = inetAddress.getHostAddress();
            Logger.warn(TAG, "verifyHostPin: could not resolve host. using host address %s", hostname);
        }
        Logger.debug(TAG, "verifyHostPin called for host = %s", inetAddress);
        final Pair<String, X509Certificate> hostCert = pins.get(pin);
        if (hostCert != null) {
            final String pinnedHost = hostCert.first;
            if (pinnedHost.equalsIgnoreCase(hostname)) {
                return;
            }
            Logger.info(TAG, "verifyHostPin: hostname pin mismatch for %s. Using targetHost %s for match", hostname, targetHost);
            // In the case when hostname does not match, fall back to target host
            if (targetHost.equalsIgnoreCase(pinnedHost)) {
                return;
            }
            Logger.error(TAG, "verifyHostPin: hostname pin mismatch for %s, targetHost=%s", hostname, targetHost);
            throw new SSLPinningCertificateException(hostname, "hostname pin mismatch for host " + hostname);
        }
        // Reached when the pin has no cache entry at all.
        throw new SSLPinningCertificateException(hostname, "no pins match hostname " + hostname);
    }

    /**
     * Stores the certificate in the local database associated with the host, overwriting any
     * previously stored certificate
     *
     * @param pin         pin for the certificate
     * @param certificate new X509Certificate
     * @return true if the certificate was stored successfully.
     */
    private boolean storeCertificate(String pin, X509Certificate certificate) {
        boolean success = false;
        //noinspection ConstantConditions
        final PinDao dao = pinningContext.getPinDao();
        // Looks the pin up again in the database and overwrites its certificate bytes; returns
        // false when no record matches or the update changes no rows, and doCheckServerTrusted
        // ignores the result.
        final KeyRecord keyRecord = findPin(pin.toUpperCase());
        if (keyRecord != null) {
            try {
                keyRecord.cert = certificate.getEncoded();
                final int rowCount = dao.updateKey(keyRecord);
                success = rowCount > 0;
            }
            catch (CertificateEncodingException e) {
                throw new RuntimeException("could not get x509 certificate encoding", e);
            }
        }
        return success;
    }

    /**
     * Matches by substring: returns the first cached pin, in HashMap iteration order, that occurs
     * anywhere inside testPin, or null when none does.
     */
    private String findMatchingPin(String testPin) {
        for(String pin : pins.keySet()) {
            if (testPin.contains(pin)) {
                return pin;
            }
        }
        return null;
    }

    /**
     * The system trust manager is built before pins load, so it exists even when the cache ends up
     * empty; a keystore failure is rethrown unchecked.
     */
    private void initTrustManager() {
        try {
            systemTrustManager = createSystemTrustManager();
            loadPinsIntoCache();
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("could not init trust manager", e);
        }
    }

    private void doCheckServerTrusted(InetAddress inetAddress, X509Certificate[] chain, String authType) throws CertificateException {
        // Only the leaf certificate is pinned; the rest of the chain is examined only by the
        // system trust manager.
        final X509Certificate serverCert = chain[0];
        final String testPin = getPinForCertificate(serverCert);
        final String pin = findMatchingPin(testPin);
        // With no cached pins, trust is decided entirely by the platform trust manager over the
        // whole chain, and its CertificateException propagates directly.
        if (isCacheEmpty()) {
            Logger.debug(TAG, "Validating server trust with system trust manager");
            systemTrustManager.checkServerTrusted(chain, authType);
        } else {
            // Once any pin is cached, a leaf key that matches none of them is a pinning failure.
            if (pin == null) {
                Logger.verbose(TAG, "doCheckServerTrusted: no matching pin for target host " + inetAddress);
                throw new SSLPinningCertificateException(inetAddress.getHostName(), "No matching certificate pin for target host");
            } else {
                verifyHostPin(inetAddress, pin);
                // A certificate already cached for this pin must have the same public key; on
                // first sight, when the cached certificate is null, this check is skipped and the
                // presented certificate is accepted.
                if (hasPinnedCertificate(pin) && !validatePinCache(pin, serverCert)) {
                    throw new SSLPinningCertificateException(inetAddress.getHostName(), "Invalid certificate pin");
                }
                // The accepted certificate is persisted and cached, so later connections using
                // this pin are compared against it.
                storeCertificate(pin, serverCert);
                putPinnedCertificate(pin, serverCert);
            }
        }
    }

    /**
     * The assert holds because doCheckServerTrusted calls this only after hasPinnedCertificate
     * returned true.
     */
    private boolean validatePinCache(String pin, X509Certificate serverCert) {
        final X509Certificate cachedCert = getPinnedCertificate(pin);
        assert cachedCert != null;

        final PublicKey serverKey = serverCert.getPublicKey();
        final PublicKey pinKey = cachedCert.getPublicKey();
        if (!PublicKeyUtils.keysEqual(serverKey, pinKey)) {
            Logger.warn(TAG, "validatePinCache: public key content for pin " + pin + " not equal");
            return false;
        }
        return true;
    }

    private boolean isCacheEmpty() {
        return pins.isEmpty();
    }

    private X509Certificate getPinnedCertificate(String pin) {
        Pair<String, X509Certificate> certPair = pins.get(pin);
        return certPair != null ? certPair.second : null;
    }

    /**
     * True only when the pin is cached and already has a certificate; a pin loaded without
     * certificate bytes gives false.
     */
    private boolean hasPinnedCertificate(String pin) {
        Pair<String, X509Certificate> certPair = pins.get(pin);
        return certPair != null && certPair.second != null;
    }

    private X509TrustManager createSystemTrustManager() throws KeyStoreException {
        try {
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default CA store; the first
            // manager it returns is cast to X509TrustManager.
            trustManagerFactory.init((KeyStore) null);
            return (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Replaces only the certificate and keeps the pinned host; a pin not already in the cache is
     * ignored.
     */
    private void putPinnedCertificate(String pin, X509Certificate cert) {
        Pair<String, X509Certificate> certPair = pins.get(pin);
        if (certPair != null) {
            pins.put(pin, new Pair<>(certPair.first, cert));
        }
    }

    private void loadPinsIntoCache() {
        final List<Pair<String, Pair<String, X509Certificate>>> pinCerts = loadPins();
        for (Pair<String, Pair<String, X509Certificate>> entry : pinCerts) {
            // A later entry with the same pin overwrites an earlier one.
            pins.put(entry.first, entry.second);
        }
    }

    @Override
    public void checkTrusted(InetAddress inetAddress, X509Certificate[] chain, String authType) throws CertificateException {
        // 1) If no server cert is presented, fail
        if (chain == null || chain.length == 0) {
            Logger.error(TAG, "No Certificate chain from server, throwing Exception");
            throw new CertificateException("SSL pinning failure enforced: No server certificate");
        }
        try {
            // 2) Verify server trust
            doCheckServerTrusted(inetAddress, chain, authType);
            // 3) server certificate is valid, notify the listener
            listener.onPinVerified();
        } catch (SSLPinningCertificateException e) {
            // Only pinning exceptions reach here; a CertificateException thrown by the system
            // trust manager on the empty-cache path propagates unchanged.
            final X509Certificate cert = chain[0];
            listener.onPinRejected(targetHost, cert);
            Logger.error(TAG, "Server is not trusted. public key verification fails, throwing exception", e);
            // When pinning is enforced for the current check or required by settings, the failure
            // is recorded as a false trust result and rethrown; otherwise the chain gets a second
            // check by the system trust manager, whose exception, if any, propagates.
            if (PinningOverride.isEnforced() || settings.isPinningRequired()) {
                PinningOverride override = new PinningOverride(pinningContext);
                override.setTrustResult(false);
                listener.onPinAccepted(targetHost, cert);
                throw e;
            }
            systemTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new UnsupportedOperationException("client certificate trust not implemented");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // The system issuers are returned only while no pins are cached; with pins loaded, the
        // method returns null.
        if (isCacheEmpty()) {
            return systemTrustManager.getAcceptedIssuers();
        } else {
            return null;
        }
    }
}
