/*
 * Every AES call goes through aes(), keyed by the SHA-256 of the given material; with a random IV,
 * that IV is placed ahead of the ciphertext. Streaming ciphers live in a handle map between
 * initCipherContext and cipherFinal. Master keys sit in private SharedPreferences as two Base64
 * copies: one under a key built from the package name and ANDROID_ID, one under a caller key.
 * Caught failures in the cipher, hash, HMAC and verify methods come back as an empty array or 0
 * instead of an exception.
 */
package com.lanrilor.crypto.openssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import com.lanrilor.revocationcheck.CertificateChainAsList;
import com.lanrilor.revocationcheck.RevocationCheckResponse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The calls of the native crypto library, done with the platform's own crypto. Ciphers are
 * AES-256/CBC/PKCS5 under the SHA-256 of the given key material; mode 1 encrypts, any other
 * mode decrypts. A failed decryption gives an empty array. CMS operations need a CMS library
 * and give empty results.
 */
public class OpenSSLWrapper {
    /**
     * The only mode value that encrypts; 0 or any other value decrypts.
     */
    private static final int ENCRYPT = 1;
    private static final String PREFS = "aw_crypto";
    private static final String MASTER_KEY = "mk";
    private static final String MASTER_KEY_PIN = "mk_pin";

    private final SecureRandom random = new SecureRandom();
    /**
     * Open streaming ciphers by handle; an entry stays until cipherFinal removes it, and the
     * concurrent map lets threads use different handles.
     */
    private final Map<Long, Cipher> contexts = new ConcurrentHashMap<>();
    /**
     * Starts at 1 so that 0 can mean failure in initCipherContext.
     */
    private final AtomicLong nextContext = new AtomicLong(1);
    /**
     * Set only by aes() on a GeneralSecurityException and never cleared, so it may describe an
     * earlier call.
     */
    private volatile String lastError = "";

    public OpenSSLWrapper(Context context) {
    }

    public String getLastError() {
        return lastError;
    }

    /** The preference key of the version 2 device seed. */
    public static String getAWSeedV2Key() {
        return "aw_seed_v2";
    }

    /**
     * Copies until read reports end of stream; neither stream is closed.
     */
    public static void copyFileStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /** FIPS mode belongs to the native library; the platform providers have none to set. */
    public void awFipsModeSet(int mode) {
    }

    /**
     * Digest of the parts in order, the same as hashing their concatenation.
     */
    private static byte[] sha256(byte[]... parts) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }

    private static Cipher cipher(int mode, byte[] keyMaterial, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES key is always the 32-byte SHA-256 of keyMaterial, so material of any length, for
        // example 5 bytes, gives AES-256.
        cipher.init(mode == ENCRYPT ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(sha256(keyMaterial), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * With randomIv, encryption returns a fresh 16-byte IV followed by the ciphertext, and
     * decryption reads the IV from the first 16 bytes; without it, a zero IV is used and nothing
     * is prefixed. For example, 10 plaintext bytes pad to one block, giving 32 bytes with a random
     * IV or 16 without.
     */
    private byte[] aes(byte[] data, byte[] keyMaterial, int mode, boolean randomIv) {
        if (data == null || keyMaterial == null) {
            // Null data or key gives an empty array, the same value as a failed decryption.
            return new byte[0];
        }
        try {
            byte[] iv = new byte[16];
            if (mode == ENCRYPT) {
                if (randomIv) {
                    random.nextBytes(iv);
                }
                byte[] cipherText = cipher(mode, keyMaterial, iv).doFinal(data);
                if (!randomIv) {
                    return cipherText;
                }
                byte[] out = Arrays.copyOf(iv, 16 + cipherText.length);
                System.arraycopy(cipherText, 0, out, 16, cipherText.length);
                return out;
            }
            int offset = 0;
            if (randomIv) {
                // Fewer than 32 bytes cannot hold an IV plus one padded block, so decryption is
                // refused.
                if (data.length < 32) {
                    return new byte[0];
                }
                iv = Arrays.copyOf(data, 16);
                offset = 16;
            }
            return cipher(mode, keyMaterial, iv).doFinal(data, offset, data.length - offset);
        } catch (GeneralSecurityException e) {
            lastError = e.toString();
            return new byte[0];
        }
    }

    public byte[] awByteCipher(byte[] data, byte[] key, int mode) {
        return aes(data, key, mode, false);
    }

    public byte[] awByteCipherRandomIV(byte[] data, byte[] key, int mode) {
        return aes(data, key, mode, true);
    }

    /**
     * The key material is key followed by seed, so 3 and 2 bytes give 5 bytes to hash. Both must
     * be non-null, because they are read before aes() checks for null.
     */
    public byte[] awByteCipherMasterkey(byte[] data, byte[] key, byte[] seed, int mode) {
        byte[] material = Arrays.copyOf(key, key.length + seed.length);
        System.arraycopy(seed, 0, material, key.length, seed.length);
        return aes(data, material, mode, true);
    }

    public long initCipherContext(int mode, byte[] key) {
        try {
            long handle = nextContext.getAndIncrement();
            // Zero IV; the handle is fed through cipherUpdate and must be finished with
            // cipherFinal, which frees it.
            contexts.put(handle, cipher(mode, key, new byte[16]));
            return handle;
        } catch (GeneralSecurityException e) {
            return 0;
        }
    }

    public byte[] cipherUpdate(long handle, byte[] data, int length) {
        Cipher cipher = contexts.get(handle);
        // An unknown handle, or no output yet from a partial block, gives an empty array; length
        // counts from index 0 of data.
        byte[] out = cipher == null ? null : cipher.update(data, 0, length);
        return out == null ? new byte[0] : out;
    }

    public byte[] cipherFinal(long handle) {
        // Removed before doFinal, so the handle is gone even when finishing fails.
        Cipher cipher = contexts.remove(handle);
        try {
            return cipher == null ? new byte[0] : cipher.doFinal();
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }

    public byte[] awGenerateRandomByteArray(int length, byte[] seed) {
        // A fresh generator, separate from the shared random field, gets seed through setSeed
        // before producing length bytes.
        SecureRandom seeded = new SecureRandom();
        seeded.setSeed(seed);
        byte[] bytes = new byte[length];
        seeded.nextBytes(bytes);
        return bytes;
    }

    public byte[] awGenerateFileHash(String path, int algorithmId) {
        try (InputStream in = new FileInputStream(path)) {
            // algorithmId is the enum ordinal, as getNativeId gives it, so 1 selects SHA-256; read
            // or digest errors give an empty array.
            MessageDigest digest = MessageDigest.getInstance(OpenSSLHashAlgorithms.values()[algorithmId].javaName);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return digest.digest();
        } catch (IOException | GeneralSecurityException e) {
            return new byte[0];
        }
    }

    public byte[] awGenerateHMACSHA(byte[] data, byte[] key, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // The 32-byte HMAC is cut or zero-padded to length: 16 keeps the first 16 bytes, and
            // 40 adds 8 zero bytes. An empty key fails in SecretKeySpec and gives an empty array.
            return Arrays.copyOf(mac.doFinal(data), length);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return new byte[0];
        }
    }

    /** The HMAC-SHA256 of the seed under the key; the plain SHA-256 when the key is empty. */
    public byte[] awGenerateSeedHash(byte[] seed, String key) {
        try {
            // key.getBytes() uses the default charset, UTF-8 on Android; length 32 keeps the full
            // HMAC.
            return key == null || key.isEmpty() ? sha256(seed) : awGenerateHMACSHA(seed, key.getBytes(), 32);
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }

    /** PBKDF2 with HMAC-SHA256 over the password bytes as they are. */
    public byte[] genPBKDF2(byte[] password, byte[] salt, int iterations, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // SecretKeySpec rejects an empty key, so one zero byte is used instead; HMAC pads keys
            // with zeros, so it treats that byte the same as an empty key.
            mac.init(new SecretKeySpec(password.length == 0 ? new byte[1] : password, "HmacSHA256"));
            byte[] out = new byte[length];
            // Each pass makes one 32-byte block, so length 40 takes all of block 1 and 8 bytes of
            // block 2.
            for (int block = 1, done = 0; done < length; block++) {
                mac.update(salt);
                // U1 is the HMAC of the salt followed by the block number as 4 big-endian bytes;
                // doFinal also resets the Mac for the next round.
                byte[] u = mac.doFinal(new byte[]{(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
                byte[] t = u.clone();
                // Each further round hashes the previous U and XORs it into T; iterations of 1 or
                // less leave T equal to U1.
                for (int i = 1; i < iterations; i++) {
                    u = mac.doFinal(u);
                    for (int j = 0; j < t.length; j++) {
                        t[j] ^= u[j];
                    }
                }
                int n = Math.min(t.length, length - done);
                System.arraycopy(t, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }

    public int awVerifyEcdsaSignature(byte[] data, byte[] signature, byte[] publicKey, int keyType) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            // publicKey must be an X.509 SubjectPublicKeyInfo encoding and signature the DER form
            // SHA256withECDSA expects; bad input gives 0, like a failed check.
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
            verifier.update(data);
            return verifier.verify(signature) ? 1 : 0;
        } catch (GeneralSecurityException e) {
            return 0;
        }
    }

    private SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static byte[] deviceKey(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Per app and per device: the package name, a colon and ANDROID_ID, which cipher() hashes
        // into the AES key.
        return (ctx.getPackageName() + ":" + id).getBytes();
    }

    private void storeMasterKey(byte[] masterKey, byte[] pinKey, Context ctx) {
        // Two copies of the same key, each with its own random IV: one under the device key for
        // retrieveMasterKeyN and one under pinKey for retrieveMasterKeyByPinN.
        prefs(ctx).edit()
                .putString(MASTER_KEY, Base64.encodeToString(aes(masterKey, deviceKey(ctx), ENCRYPT, true), Base64.NO_WRAP))
                .putString(MASTER_KEY_PIN, Base64.encodeToString(aes(masterKey, pinKey, ENCRYPT, true), Base64.NO_WRAP))
                .commit();
    }

    private byte[] readMasterKey(String name, byte[] key, Context ctx) {
        String stored = prefs(ctx).getString(name, null);
        // Null means nothing is stored, while a failed decryption gives an empty array instead.
        return stored == null ? null : aes(Base64.decode(stored, Base64.NO_WRAP), key, 0, true);
    }

    /** Makes a new 32 byte master key, kept under the device key and under the given password. */
    public byte[] generateMasterKeyN(byte[] password, Context ctx) {
        byte[] masterKey = new byte[32];
        random.nextBytes(masterKey);
        // The password bytes are the key material of the second copy, so retrieveMasterKeyByPinN
        // needs exactly these bytes.
        storeMasterKey(masterKey, password, ctx);
        return masterKey;
    }

    public byte[] retrieveMasterKeyN(Context ctx) {
        return readMasterKey(MASTER_KEY, deviceKey(ctx), ctx);
    }

    public byte[] retrieveMasterKeyByPinN(byte[] pinHash, Context ctx) {
        return readMasterKey(MASTER_KEY_PIN, pinHash, ctx);
    }

    /** Takes the backup id of an upgraded install as the master key. */
    public boolean handleAppUpgradeN(byte[] backupId, byte[] key, Context ctx) {
        // Replaces both stored copies with backupId, whatever was stored before, and returns true
        // in every case.
        storeMasterKey(backupId, key, ctx);
        return true;
    }

    /** The native library kept a device identity of its own; the platform needs none. */
    public int awCreateDeviceIdentity(String serialNumber, String modelName, String osVersion, String imei) {
        // Returns 1 for any arguments and stores nothing.
        return 1;
    }

    /** Certificate path and revocation checks are not available here: the check fails (-1). */
    public int awSMIMECertValidityCheck(CertificateChainAsList chain, int flags, String url,
                                        RevocationCheckResponse response, CertificateChainAsList roots) {
        return -1;
    }

    public boolean awValidateX509Certificate(String revocationServer, String certificate) {
        // Returns false for any input.
        return false;
    }

    public byte[] awCreateEnvelopedCms(byte[] data, String certificate) {
        // Returns an empty array, as do the other CMS calls below.
        return new byte[0];
    }

    public byte[] awCMSDecryptEnvelopedCms(byte[] data, String certificate, String privateKey) {
        return new byte[0];
    }

    public byte[] awCreateSignedCms(byte[] data, String certificate, String privateKey, String password) {
        return new byte[0];
    }
}
