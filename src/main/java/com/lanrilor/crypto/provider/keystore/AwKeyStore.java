/*
 * Implements a java.security KeyStore backend whose entries are rows of a content provider table
 * keyed by alias, with columns for entry type, wrapped key bytes, key algorithm, leaf certificate
 * and CA certificate bytes. Setters check the key or certificate, wrap key material through
 * OpenSSLManager with the key from KeyStoreKeyHolder, and then insert a new row or update a row
 * whose stored type matches. Getters query the row by alias, unwrap keys and rebuild them through
 * KeyFactory or SecretKeySpec, and parse certificate bytes through CertificateUtils. The static
 * init(Context) must run before any instance is built, because the constructor reads the stored
 * context.
 */
package com.lanrilor.crypto.provider.keystore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.CertificateUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * KeyStore implementation backed by a content provider table.
 * <p/>
 * Private keys are stored in PKCS#8 form and secret keys in RAW form, both
 * wrapped with the key store key; certificates are stored DER-encoded.
 * <p/>
 * Entry types: 0 = private key, 1 = secret key, 2 = trusted certificate.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class AwKeyStore extends KeyStoreSpi {
    private static final String TAG = "AWKeyStore";
    /**
     * Table address every query, insert, update and delete in this class goes through; built once
     * per instance from the package name.
     */
    private final Uri tableUri;
    private final ContentResolver resolver;

    /**
     * Singleton shared by all instances; its getKey loads the stored key store key or, on first
     * use, generates and saves one.
     */
    private final KeyStoreKeyHolder keyHolder;
    private final OpenSSLManager cryptUtil;
    /**
     * Static so that the no-argument constructor the KeyStore framework calls can reach a context;
     * it stays null until init runs, and the constructor then fails on it.
     */
    private static Context appContext;

    public AwKeyStore() {
        String authority = appContext.getPackageName() + ".securepreferences";
        tableUri = Uri.parse("content://" + authority).buildUpon()
                .appendPath("AWKeyStoreTable").build();
        resolver = appContext.getContentResolver();

        cryptUtil = OpenSSLManager.getInstance();
        keyHolder = KeyStoreKeyHolder.getInstance();
    }

    /**
     * Must be called once before the first instance is created.
     */
    public static void init(Context context) {
        // Keeping the application context, not the passed one, stops the static field from holding
        // a shorter-lived component such as an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * Validates a private key and its chain, stores the wrapped PKCS#8 bytes, and keeps the leaf
     * certificate apart from the rest of the chain. A new alias is inserted with type 0; an alias
     * that already holds type 0 is updated; any other type is rejected.
     */
    private void storePrivateKeyEntry(String alias, PrivateKey key,
                                      Certificate certificates[]) throws KeyStoreException {

        String format = key.getFormat();
        if (format == null || !"PKCS#8".equals(format)) {
            throw new KeyStoreException(
                    "Unsupported private key export format. Only PKCS#8 format supported.");
        }

        byte encodedKey[] = key.getEncoded();
        if (encodedKey == null) {
            throw new KeyStoreException(
                    "Failed to export Private key in PKCS#8 format.");
        }

        // A private key entry needs at least the leaf certificate, because engineGetCertificate
        // and engineGetCertificateAlias read leaf_certificate for type 0 rows.
        if (certificates == null || certificates.length == 0) {
            throw new KeyStoreException("No certificate supplied with PrivateKey.");
        }

        X509Certificate x509Certificates[] = new X509Certificate[certificates.length];

        // Both checks are needed: the type string must read X.509 and the object must really be an
        // X509Certificate for the cast below.
        for (int i = 0; i < certificates.length; i++) {
            if (!"X.509".equals(certificates[i].getType())
                    || !(certificates[i] instanceof X509Certificate)) {
                throw new KeyStoreException(
                        "Only X.509 format certificates are supported.");
            }
            x509Certificates[i] = (X509Certificate) certificates[i];
        }

        byte[] leafCertificate;
        byte[] chain = null;

        try {
            // Element 0 is taken as the leaf; every later element goes into the concatenated CA
            // chain.
            leafCertificate = x509Certificates[0].getEncoded();
        } catch (CertificateEncodingException e) {
            throw new KeyStoreException(
                    "Failed to get encoded data for leaf certificate.", e);
        }

        // With three certificates whose DER sizes are 900, 800 and 700 bytes, the leaf keeps its
        // 900 bytes, chainSegments holds the 800 and 700 byte encodings, and totalLengthCAChain
        // becomes 1500.
        if (certificates.length > 1) {
            byte chainSegments[][] = new byte[x509Certificates.length - 1][];
            int totalLengthCAChain = 0;

            for (int i = 0; i < chainSegments.length; i++) {
                try {
                    chainSegments[i] = x509Certificates[i + 1].getEncoded();
                    totalLengthCAChain += chainSegments[i].length;
                } catch (CertificateEncodingException e) {
                    throw new KeyStoreException("Failed to encode certificate #"
                            + i, e);
                }
            }
            // Allocated only after the first pass has summed every segment length, so the copy
            // loop fills it exactly; in the example the segments land at offsets 0 and 800.
            chain = new byte[totalLengthCAChain];
            int usedLength = 0;

            for (int i = 0; i < chainSegments.length; i++) {
                int segmentLength = chainSegments[i].length;
                System.arraycopy(chainSegments[i], 0, chain, usedLength,
                        segmentLength);
                usedLength += segmentLength;
                // Drops each segment reference once its bytes sit in chain, leaving only the
                // concatenated copy reachable.
                chainSegments[i] = null;
            }

        }

        ContentValues values = new ContentValues();
        byte[] privateKeyData = wrapKey(encodedKey);
        values.put("private_or_secret_key", privateKeyData);
        values.put("key_algorithm", key.getAlgorithm());
        values.put("leaf_certificate", leafCertificate);
        // Stays null for a single-certificate entry, so the column is written as null and
        // engineGetCertificateChain then returns only the leaf.
        values.put("ca_certificates", chain);

        // The current type decides the branch: -1 means no row exists, so the alias and type
        // columns are written only on insert, while an update keeps them.
        int entryType = getEntryType(alias);
        if (entryType == -1) {
            values.put("alias", alias);
            values.put("entry_type", 0);

            if (resolver.insert(tableUri, values) == null) {
                throw new KeyStoreException("Adding private key entry failed.");
            }
        } else if (entryType == 0) {
            // Exactly one matching row is expected; any other count is reported as a failure.
            int updatedRows = resolver.update(tableUri, values, "alias = ?",
                    new String[]{alias});
            if (updatedRows != 1) {
                throw new KeyStoreException("Updating private key entry failed.");
            }
        } else {
            throw new KeyStoreException("Entry exists and is not a private key entry.");
        }
    }

    /**
     * Same insert-or-update flow as storePrivateKeyEntry, but with type 1, RAW key bytes and no
     * certificate columns.
     */
    private void storeSecretKeyEntry(String alias, SecretKey key) throws KeyStoreException {
        String format = key.getFormat();
        if (format == null || !"RAW".equals(format)) {
            throw new KeyStoreException(
                    "Unsupported secret key export format. Only RAW format supported.");
        }

        byte encodedKeyMaterial[] = key.getEncoded();
        if (encodedKeyMaterial == null) {
            throw new KeyStoreException(
                    "Failed to encode secret key material in RAW format.");
        }

        ContentValues values = new ContentValues();
        // Only the wrapped key and algorithm are written; certificate columns of an updated type 1
        // row are left as they were.
        values.put("private_or_secret_key", wrapKey(encodedKeyMaterial));
        values.put("key_algorithm", key.getAlgorithm());

        int entryType = getEntryType(alias);
        if (entryType == -1) {
            values.put("alias", alias);
            values.put("entry_type", 1);
            if (resolver.insert(tableUri, values) == null) {
                throw new KeyStoreException("Adding secret key entry failed.");
            }
        } else if (entryType == 1) {
            int updatedRows = resolver.update(tableUri, values, "alias = ?", new String[]{alias});
            if (updatedRows != 1) {
                throw new KeyStoreException("Updating secret key entry failed.");
            }
        } else {
            throw new KeyStoreException("Entry exists and is not a secret key entry.");
        }
    }

    /**
     * True only for rows of type 0 or 1; an empty alias returns false without a query, as does an
     * alias with no row.
     */
    private boolean isKeyEntry(String alias) {
        Cursor cursor = null;
        if (!TextUtils.isEmpty(alias)) {
            try {
                cursor = resolver.query(tableUri, new String[]{"entry_type"}, "alias = ?", new String[]{alias}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int entryTypeColumnIndex = cursor.getColumnIndex("entry_type");
                    return cursor.getInt(entryTypeColumnIndex) == 0 ||
                            cursor.getInt(entryTypeColumnIndex) == 1;
                }
            } finally {
                StreamUtils.closeCursor(cursor);
            }
        }
        return false;
    }

    /**
     * Wraps key material with the key store key before it is stored.
     */
    private byte[] wrapKey(byte[] keyToWrap) throws KeyStoreException {
        // Wrapping is impossible without the crypto helper, so the store operation fails instead
        // of writing unwrapped bytes.
        if (cryptUtil == null) {
            throw new KeyStoreException("OpenSSLCryptUtil instance is null.");
        }
        // Encrypts with the key store key from the shared holder; a null result is turned into a
        // KeyStoreException so no row is written.
        byte[] wrapped = cryptUtil.encryptPadded(keyHolder.getKey(appContext), keyToWrap);
        if (wrapped == null) {
            throw new KeyStoreException("wrapping of KeyStore entry failed.");
        }
        return wrapped;
    }

    /**
     * True only for a type 2 row; an empty or unknown alias gives false.
     */
    private boolean isCertificateEntry(String alias) {
        Cursor cursor = null;
        if (!TextUtils.isEmpty(alias)) {
            try {
                cursor = resolver.query(tableUri, new String[]{"entry_type"}, "alias = ?", new String[]{alias}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("entry_type")) == 2;
                }
            } finally {
                StreamUtils.closeCursor(cursor);
            }
        }
        return false;
    }

    /**
     * Reverses wrapKey for bytes read from the table and feeds the result to engineGetKey.
     */
    private byte[] unwrapKey(byte[] keyToUnwrap)
            throws UnrecoverableKeyException {
        if (cryptUtil == null) {
            throw new UnrecoverableKeyException("OpenSSLCryptUtil instance is null.");
        }
        // Bytes lacking the expected header are rejected before any decryption is attempted.
        if (!cryptUtil.hasValidHeader(keyToUnwrap)) {
            throw new UnrecoverableKeyException("unwrapping of KeyStore entry failed.");
        }
        // Decrypts with the same holder key used by wrapKey, then passes the result through
        // AesCipher.process before returning it as plain key material.
        byte[] privateKeyBytes = cryptUtil.extractLengthPrefixed(keyHolder.getKey(appContext), keyToUnwrap);
        return AesCipher.process(privateKeyBytes, Integer.valueOf(100));
    }

    /**
     * Returns the stored entry_type of the first row matching the alias, or -1 when the cursor is
     * null or empty; unlike the other lookups it queries even for an empty alias.
     */
    private int getEntryType(String alias) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(tableUri, new String[]{"entry_type"}, "alias = ?", new String[]{alias}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("entry_type"));
            }
        } finally {
            StreamUtils.closeCursor(cursor);
        }
        return -1;
    }

    @Override
    public Enumeration<String> engineAliases() {
        // A set drops duplicate alias values and gives no particular order for the enumeration.
        Set<String> aliases = new HashSet<String>();
        Cursor cursor = resolver.query(tableUri, new String[]{"alias"}, null, null, null);
        // A null or empty cursor yields an empty enumeration.
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                aliases.add(cursor.getString(cursor.getColumnIndex("alias")));
            }
        }
        StreamUtils.closeCursor(cursor);
        return Collections.enumeration(aliases);
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        Cursor cursor = null;
        boolean containsAlias = false;
        if (!TextUtils.isEmpty(alias)) {
            try {
                // A null projection reads all columns; only whether any row matches is used.
                cursor = resolver.query(tableUri, null, "alias = ?", new String[]{alias}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    containsAlias = true;
                }
            } finally {
                StreamUtils.closeCursor(cursor);
            }
        }
        return containsAlias;
    }

    /**
     * An empty alias is ignored, and a missing alias only logs, so deleting never throws for
     * absent entries.
     */
    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        if (!TextUtils.isEmpty(alias)) {
            int rowsDeleted = resolver.delete(tableUri, "alias = ?", new String[]{alias});
            // Rows deleted may be 0 if no entries with given alias present.
            if (rowsDeleted != 1) {
                Logger.debug(TAG, "Failed to delete entry: " + alias);
            }
        }
    }

    /**
     * Returns the leaf certificate for a type 0 entry or the stored certificate for a type 2
     * entry; an empty alias, a missing row or a type 1 entry leaves the data null.
     */
    @Override
    public Certificate engineGetCertificate(String alias) {
        X509Certificate leafCertificate = null;
        Cursor cursor = null;
        byte[] certificateData = null;

        if (TextUtils.isEmpty(alias)) {
            Logger.error(TAG, "Alias cannot be empty.");
        } else {
            try {
                cursor = resolver.query(
                        tableUri,
                        new String[]{"entry_type", "leaf_certificate",
                                "ca_certificates"}, "alias = ?",
                        new String[]{alias}, null);

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex("entry_type")) == 0) {
                        certificateData = cursor.getBlob(cursor.getColumnIndex("leaf_certificate"));
                    } else if (cursor.getInt(cursor.getColumnIndex("entry_type")) == 2) {
                        // Trusted certificate entries keep their single certificate in the
                        // ca_certificates column, as written by engineSetCertificateEntry.
                        certificateData = cursor.getBlob(cursor.getColumnIndex("ca_certificates"));
                    } else {
                        Logger.error(TAG, "Entry is neither PrivateKey nor TrustedCertificate.");
                    }
                }
            } finally {
                StreamUtils.closeCursor(cursor);
            }
            // Parsing happens after the cursor is closed; the parser gets null when no certificate
            // bytes were found, and whatever it returns for that is the result.
            leafCertificate = CertificateUtils.parseCertificate(certificateData);
        }

        return leafCertificate;
    }

    /**
     * Looks for an entry whose stored DER bytes equal the given certificate's encoding, checking
     * type 0 leaf certificates first and then type 2 certificates; null when nothing matches or
     * the input is not X.509.
     */
    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        String alias = null;
        Cursor cursor = null;
        if (cert == null || !cert.getType().equalsIgnoreCase("X.509")) {
            Logger.debug(TAG, "Invalid certificate.");
        } else {
            byte[] certEncoded = null;
            try {
                certEncoded = cert.getEncoded();
            } catch (CertificateEncodingException e) {
                Logger.error(TAG, "Unable to encode the given certificate.");
            }
            // certEncoded is null only when encoding threw, which was already logged above, so no
            // lookup is made.
            if (certEncoded == null) {
                // already handled
            } else {
                try {
                    // Only type 0 rows are scanned here, and a row matches only when its leaf
                    // bytes are byte-for-byte equal to the encoding.
                    cursor = resolver.query(tableUri, new String[]{"alias", "leaf_certificate"},
                            "entry_type = ?", new String[]{"0"}, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            byte[] leafCertificate = cursor.getBlob(cursor.getColumnIndex("leaf_certificate"));
                            if (leafCertificate != null && Arrays.equals(certEncoded, leafCertificate)) {
                                alias = cursor.getString(cursor.getColumnIndex("alias"));
                                break;
                            }
                        }
                    }
                    StreamUtils.closeCursor(cursor);

                    // Trusted certificates are searched only when no private key entry's leaf
                    // matched, so a leaf match wins when both hold the same certificate.
                    if (alias == null) {
                        cursor = resolver.query(tableUri, new String[]{
                                        "alias", "ca_certificates"}, "entry_type = ?",
                                new String[]{"2"}, null);

                        if (cursor != null && cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                byte[] caChain = cursor.getBlob(cursor
                                        .getColumnIndex("ca_certificates"));
                                if (caChain != null
                                        && Arrays.equals(certEncoded, caChain)) {
                                    alias = cursor.getString(cursor
                                            .getColumnIndex("alias"));
                                    break;
                                }
                            }
                        }
                        StreamUtils.closeCursor(cursor);
                    }
                } finally {
                    StreamUtils.closeCursor(cursor);
                }
            }
        }
        return alias; // can be null
    }

    /**
     * Builds the full chain by joining leaf and CA bytes for a type 0 entry, or returns the single
     * stored certificate for a type 2 entry, then lets CertificateUtils split the bytes into
     * certificates.
     */
    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate[] certificateChain = null;
        Cursor cursor = null;
        byte[] localCertificateData = null;

        if (TextUtils.isEmpty(alias)) {
            Logger.error(TAG, "Alias cannot be empty.");
        } else {
            try {
                cursor = resolver.query(
                        tableUri,
                        new String[]{"entry_type", "leaf_certificate",
                                "ca_certificates"}, "alias = ?",
                        new String[]{alias}, null);

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex("entry_type")) == 0) {
                        byte[] leafCertificate = cursor.getBlob(cursor.getColumnIndex("leaf_certificate"));
                        byte[] chainCertificates = cursor.getBlob(cursor.getColumnIndex("ca_certificates"));
                        if (chainCertificates != null) {
                            // With a 900 byte leaf and a 1500 byte CA blob this buffer is 2400
                            // bytes: the leaf at offset 0 and the chain from offset 900, restoring
                            // the order the chain was stored in.
                            localCertificateData = new byte[leafCertificate.length + chainCertificates.length];
                            System.arraycopy(leafCertificate, 0, localCertificateData, 0, leafCertificate.length);
                            System.arraycopy(chainCertificates, 0, localCertificateData, leafCertificate.length, chainCertificates.length);
                        } else {
                            // A null CA column means the entry was stored with one certificate, so
                            // the chain is just the leaf.
                            localCertificateData = leafCertificate;
                        }
                    } else if (cursor.getInt(cursor.getColumnIndex("entry_type")) == 2) {
                        localCertificateData = cursor.getBlob(cursor.getColumnIndex("ca_certificates"));
                    } else {
                        Logger.error(TAG, "Entry is neither PrivateKey nor TrustedCertificate.");
                    }
                }
            } finally {
                StreamUtils.closeCursor(cursor);
            }

            Collection<? extends Certificate> certList = CertificateUtils.parseCertificates(localCertificateData);
            // The result stays null when parsing gives no collection, as it also does for an empty
            // alias or a type 1 row.
            if (certList != null) {
                certificateChain = certList.toArray(new Certificate[]{});
            }
        }

        return certificateChain;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException(
                "Operation not supported currently.");
    }

    /**
     * The password is ignored; type 0 rows become private keys through KeyFactory for the stored
     * algorithm, type 1 rows become SecretKeySpec, and other or missing rows give null.
     */
    @Override
    public Key engineGetKey(String alias, char[] password)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        Key keyObject = null;
        Cursor cursor = null;
        if (TextUtils.isEmpty(alias)) {
            Logger.error(TAG, "Alias cannot be empty.");
        } else {
            try {
                cursor = resolver.query(tableUri, new String[]{"entry_type",
                                "private_or_secret_key", "key_algorithm"}, "alias = ?",
                        new String[]{alias}, null);

                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    if (cursor.getInt(cursor.getColumnIndex("entry_type")) == 0) {
                        // Unwrapping must succeed before the spec is built, so a header or
                        // decryption failure surfaces as UnrecoverableKeyException.
                        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(unwrapKey(cursor.getBlob(cursor.getColumnIndex("private_or_secret_key"))));
                        // An unknown stored algorithm name makes getInstance throw
                        // NoSuchAlgorithmException, which passes straight to the caller.
                        KeyFactory keyFactory = KeyFactory.getInstance(cursor.getString(cursor.getColumnIndex("key_algorithm")));
                        keyObject = keyFactory.generatePrivate(keySpec);
                    } else if (cursor.getInt(cursor.getColumnIndex("entry_type")) == 1) {
                        keyObject = new SecretKeySpec(unwrapKey(cursor.getBlob(cursor.getColumnIndex("private_or_secret_key"))),
                                cursor.getString(cursor.getColumnIndex("key_algorithm")));
                    } else {
                        Logger.error(TAG, "Entry is neither PrivateKey nor SecretKey.");
                    }
                }
            } catch (InvalidKeySpecException e) {
                throw new UnrecoverableKeyException("InvalidKeySpecException while decoding key material");
            } finally {
                StreamUtils.closeCursor(cursor);
            }
        }
        return keyObject;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return isCertificateEntry(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return isKeyEntry(alias);
    }

    /**
     * Nothing is read here since every getter queries the table on demand; only a null stream and
     * a null password are accepted.
     */
    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        if (stream != null) {
            throw new IllegalArgumentException("InputStream not supported.");
        } else if (password != null) {
            throw new IllegalArgumentException("password not supported.");
        }
    }

    @Override
    public void engineLoad(KeyStore.LoadStoreParameter param) throws IOException, NoSuchAlgorithmException, CertificateException {
        // The parameter is ignored and the call is handled as a load with no stream and no
        // password.
        engineLoad(null, null);
    }

    /**
     * Stores a trusted certificate as type 2; a type 2 alias is updated, an unused alias is
     * inserted, and an alias holding a key entry is refused.
     */
    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        if (TextUtils.isEmpty(alias) || cert == null) {
            throw new IllegalArgumentException("Invalid input");
        }

        byte[] encodedData = null;
        try {
            encodedData = cert.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new KeyStoreException("Certificate encoding is improper", e);
        }

        if (encodedData == null) {
            throw new KeyStoreException("Certificate encoding is improper.");
        } else if (isKeyEntry(alias)) {
            throw new KeyStoreException("Entry exists and is not a trusted certificate.");
        } else {
            ContentValues values = new ContentValues();
            // The certificate goes into ca_certificates, the column engineGetCertificate and
            // engineGetCertificateChain read for type 2 rows.
            values.put("ca_certificates", encodedData);
            if (isCertificateEntry(alias)) {
                int updatedRows = resolver.update(tableUri, values, "alias = ?",
                        new String[]{alias});
                if (updatedRows != 1) {
                    throw new KeyStoreException(
                            "Updating trusted certificate entry failed.");
                }
            } else {
                values.put("alias", alias);
                values.put("entry_type", 2);
                if (resolver.insert(tableUri, values) == null) {
                    throw new KeyStoreException("Adding trusted certificate entry failed.");
                }
            }
        }
    }

    /**
     * Routes private keys and secret keys to their store methods; a non-empty password is only
     * logged, because entries are protected by the key store key alone.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (TextUtils.isEmpty(alias) || key == null) {
            throw new IllegalArgumentException("Invalid input");
        }
        if (!ByteUtils.isEmpty(password)) {
            Logger.debug(TAG, "Entries are internally protected by awsdk. Cannot protect with custom" +
                    " password.");
        }
        // The PrivateKey check comes first; any key that is neither kind is rejected.
        if (key instanceof PrivateKey) {
            PrivateKey privateKey = (PrivateKey) key;
            storePrivateKeyEntry(alias, privateKey, chain);
        } else if (key instanceof SecretKey) {
            SecretKey secretKey = (SecretKey) key;
            storeSecretKeyEntry(alias, secretKey);
        } else {
            throw new KeyStoreException("Only PrivateKey and SecretKey are supported.");
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // Pre-protected key bytes are always refused, since every entry is wrapped here with the
        // key store key.
        throw new KeyStoreException("Operation not supported for custom password protected keys");
    }

    /**
     * Counts every row whatever its entry type; zero when the query gives no cursor.
     */
    @Override
    public int engineSize() {
        int size = 0;
        Cursor cursor = null;
        try {
            cursor = resolver.query(tableUri, new String[]{"alias"}, null, null, null);
            if (cursor != null) {
                size = cursor.getCount();
            }
        } finally {
            StreamUtils.closeCursor(cursor);
        }
        return size;
    }

    /**
     * The table lives only in the content provider, so the key store cannot be written to a
     * stream.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        throw new UnsupportedOperationException("Cannot serialize AWKeyStore to OutputStream.");
    }

}
