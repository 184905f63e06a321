/*
 * Builds and caches the in-memory key store used for client TLS, and tells the application when a
 * stored certificate has expired or is due for rotation. loadKeyStoreHolder walks a cursor of
 * aliases and renewal settings, copies each matching private key and chain from the given source
 * key store into a fresh PKCS12 store, and checks each certificate's expiry. isRotationDue records
 * the earliest rotation time it sees, and isCacheValid treats the cache as stale once that time
 * arrives, so getCachedKeyStoreHolder clears it and returns null to force a reload. All of this
 * state lives in one process-wide instance.
 */
package com.lanrilor.mutualtls;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.RestrictTo;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.sdk.context.SDKContext;
import com.lanrilor.util.CharsetConverter;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
class ClientTLSKeyStoreCache {

    private static final String TAG = ClientTLSKeyStoreCache.class.getSimpleName();
    private static volatile ClientTLSKeyStoreCache instance = null;
    private static final Object lock = new Object();
    private final SDKContext context;

    private KeyStoreHolder cachedKeyStoreHolder = null;

    /**
     * Smallest rotation time among the certificates checked since the last clear. Long.MAX_VALUE
     * means none, and it keeps the cache valid with no end.
     */
    private long earliestRotationMillis = Long.MAX_VALUE;

    private ClientTLSKeyStoreCache(final SDKContext context) {
        this.context = context;
    }

    /**
     * Double-checked locking on the volatile field creates one instance. The context from the
     * first call is kept, and the argument of any later call is ignored.
     */
    static ClientTLSKeyStoreCache getInstance(final SDKContext context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ClientTLSKeyStoreCache(context);
                }
            }
        }

        return instance;
    }

    /**
     * Aliases already reported to the listener. Entries are only ever added, and clear() leaves
     * them in place, so each alias is reported at most once for the life of the instance, even
     * across reloads.
     */
    private final List<String> notifiedAliases = new LinkedList<>();

    private void updateEarliestRotation(long millis) {
        // Keeps the minimum, so a single certificate close to rotation shortens the cache life for
        // every entry.
        long earliestRotationMillis = this.earliestRotationMillis < millis ? this.earliestRotationMillis : millis;
        this.earliestRotationMillis = earliestRotationMillis;
    }

    private void notifyRotationListener(final String alias, final int state, final long certificateExpiryTime) {
        final Context context = this.context.getContext();
        // The listener must be the Context held by SDKContext itself. If it does not implement the
        // interface, the event is only logged.
        if (!(context instanceof ClientTLSCertificateRotationListener)) {
            Logger.info(TAG, "Unable to notify the caller, as application class is not implementing ClientTLSCertificateRotationListener");
        } else if (!notifiedAliases.contains(alias)) {
            final ClientTLSCertificateRotationListener certificateRotationListener = (ClientTLSCertificateRotationListener) context;
            certificateRotationListener.onCertificateExpiring(alias, state, certificateExpiryTime);
            Logger.info(TAG, "Notified caller about the cert expiry");
            notifiedAliases.add(alias);
        }
    }

    private void checkCertificateExpiry(final String alias, final Certificate[] certChain, final CertificateRenewalPolicy certificateRenewalPolicy) {
        // Only the first certificate of the chain is checked. The chain must be non-empty, and
        // that entry must be an X509Certificate, or the cast fails.
        final X509Certificate x509Certificate = (X509Certificate) certChain[0];
        try {
            x509Certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            // state 0: certificate has expired
            notifyRotationListener(alias, 0, x509Certificate.getNotAfter().getTime());
            // An expired certificate skips isRotationDue, so it never moves
            // earliestRotationMillis.
            return;
        } catch (CertificateNotYetValidException e) {
            // A certificate that is not yet valid is only logged, and it still goes through the
            // rotation check below.
            Logger.warn(TAG, "Certificate not yet valid " + e.getMessage());
        }

        if (isRotationDue(certChain, certificateRenewalPolicy)) {
            // state 1: certificate is due for rotation
            notifyRotationListener(alias, 1, x509Certificate.getNotAfter().getTime());
        }
    }

    KeyStoreHolder getCachedKeyStoreHolder() {
        // A stale cache is cleared before null is returned, so the caller's reload starts from an
        // empty holder and from Long.MAX_VALUE.
        if (isCacheValid()) {
            return cachedKeyStoreHolder;
        } else {
            clear();
            return null;
        }
    }

    KeyStoreHolder loadKeyStoreHolder(final Cursor cursor, final KeyStore androidKeyStore) throws
            ClientTLSCertificateStorageException, UnrecoverableEntryException, CertificateException, NoSuchAlgorithmException, IOException {
        try {
            // moveToFirst is false for an empty cursor, so both a null cursor and an empty result
            // skip building a store.
            if (cursor != null && cursor.moveToFirst()) {
                // A new empty PKCS12 store is created on every load; loading it from a null stream
                // initialises it with no entries.
                final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                // The password comes from the bytes RandomGenerator returns, read as Latin-1 chars
                // and passed through AesCipher.derivePassword, so each load has its own password.
                final byte[] salt = RandomGenerator.generateRandomBytesInit(context.getContext(), (byte) 16);
                final char[] encodedPassword = CharsetConverter.decodeLatin1(salt);
                final char[] password = AesCipher.derivePassword(encodedPassword, 100);
                keyStore.load(null, password);
                // The holder is cached before any entries are added, and the loop then fills that
                // same store object.
                cachedKeyStoreHolder = new KeyStoreHolder(keyStore, password);
                do {
                    final int aliasColumnIndex = cursor.getColumnIndex(AuthStorageSchema.aliasColumn);
                    final String alias = cursor.getString(aliasColumnIndex);
                    int rotateBeforeExpiryColumnIndex = cursor.getColumnIndex(AuthStorageSchema.rotateBeforeExpiryColumn);
                    long rotateBeforeExpiryInMillis = cursor.getLong(rotateBeforeExpiryColumnIndex);
                    int rotatePercentageColumnIndex = cursor.getColumnIndex(AuthStorageSchema.rotatePercentageColumn);
                    int rotatePercentage = cursor.getInt(rotatePercentageColumnIndex);

                    final CertificateRenewalPolicy.Builder rotationPolicyBuilder = new CertificateRenewalPolicy.Builder();
                    CertificateRenewalPolicy rotationPolicy = rotationPolicyBuilder.setRotateBeforeExpiryMillis(rotateBeforeExpiryInMillis)
                            .setRotatePercentage(rotatePercentage).build();
                    // An alias with no private key entry in the source store, or with a missing
                    // key or chain, is left out without notice.
                    if (androidKeyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                        final KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) androidKeyStore.getEntry(alias, null);
                        if (entry != null && entry.getPrivateKey() != null && entry.getCertificateChain() != null) {
                            checkCertificateExpiry(alias, entry.getCertificateChain(), rotationPolicy);
                            // Each key is protected with the store password, so the one password
                            // in the holder unlocks every entry when KeyManagerFactory.init runs.
                            keyStore.setKeyEntry(alias,
                                    entry.getPrivateKey(),
                                    password,
                                    entry.getCertificateChain());
                        }
                    }
                } while (cursor.moveToNext());
                return cachedKeyStoreHolder;
            }
        } catch (final KeyStoreException e) {
            Logger.error(TAG, "Unable to retrieve key-entry", e);
            // KeyStoreException is wrapped in the storage exception; the other checked exceptions
            // are logged and rethrown unchanged.
            throw new ClientTLSCertificateStorageException("Unable to retrieve key-entries", e);
        } catch (final UnrecoverableEntryException | NoSuchAlgorithmException | CertificateException | IOException e) {
            Logger.error(TAG, "Unable to retrieve key-entry", e);
            throw e;
        } finally {
            // The cursor is closed on every path, including thrown exceptions, so callers must not
            // use it afterwards.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached for a null or empty cursor. This returns the current cached holder, which is
        // null right after getCachedKeyStoreHolder has cleared it.
        return cachedKeyStoreHolder;
    }

    boolean isRotationDue(Certificate[] certChain, CertificateRenewalPolicy certificateRenewalPolicy) {
        X509Certificate x509Certificate = (X509Certificate) certChain[0];
        Date notBefore = x509Certificate.getNotBefore();
        Date notAfter = x509Certificate.getNotAfter();

        // Rotation is due either inside a fixed window before expiry or, for short-lived
        // certificates, once the configured percentage of the certificate life has passed.
        // The earliest rotation time is tracked so the cache is invalidated when it is reached.

        long duration = notAfter.getTime() - notBefore.getTime();
        long now = System.currentTimeMillis(); // Current time
        // A life exactly equal to the window takes the percentage branch. For example, with a life
        // of 730 days and a window of 100 days, the earliest rotation is day 630, and rotation is
        // due once fewer than 100 days remain.
        if (duration > certificateRenewalPolicy.getRotateBeforeExpiryMillis()) {
            /*
            If certificate life is more than the rotation period then use hard rotation windows
            For example if certificate life is 2 years and renew before expiry days is 6 months then
            the app will be notified to renew when current date falls in the rotation window
            */
            updateEarliestRotation(notAfter.getTime() - certificateRenewalPolicy.getRotateBeforeExpiryMillis());
            // verify  if current time falls in the rotation window
            if (notAfter.getTime() - now < certificateRenewalPolicy.getRotateBeforeExpiryMillis()) {
                // now is between certificate expiry and renewal
                return true;
            }
        } else {
            // Else use rotate by percentage method.
            long ofTime = now - notBefore.getTime();
            // The float product is truncated to long, so this estimate can be off from the exact
            // fraction by a little less than one millisecond.
            updateEarliestRotation(notBefore.getTime() + (long) (duration * (certificateRenewalPolicy.getRotatePercentage() / 100.0f)));
            // The due test compares whole numbers, duration times the percentage against elapsed
            // time times 100, with no float rounding. For a 100-day life at 67, day 70 gives 6700
            // < 7000, so it is due; day 60 gives 6700 < 6000, which is false.
            if (duration * certificateRenewalPolicy.getRotatePercentage() < ofTime * 100) {
                return true;
            }
        }
        return false;
    }

    boolean isCacheValid() {
        return cachedKeyStoreHolder != null
                && cachedKeyStoreHolder.getKeyStore() != null
                && cachedKeyStoreHolder.getPassword() != null
                && earliestRotationMillis - System.currentTimeMillis() >= 0;
    }

    void clear() {
        if (cachedKeyStoreHolder != null) {
            // The holder's contents are nulled before the reference is dropped, so any code still
            // holding this object sees a null store and password; KeyManagerFactoryHelper checks
            // for both.
            cachedKeyStoreHolder.setKeyStore(null);
            cachedKeyStoreHolder.setPassword(null);
            cachedKeyStoreHolder = null;
        }
        // The reset lets the next load record rotation times from scratch.
        earliestRotationMillis = Long.MAX_VALUE;
    }
}
