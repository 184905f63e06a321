/*
 * Declares hashing, HMAC, key derivation and master key calls on byte arrays, with no shared state
 * and no required order of calls.
 */
package com.lanrilor.crypto.openssl;

import android.content.Context;

import java.io.File;

/** The hashing and key operations of the crypto library. */
public interface CryptoOperations {
    byte[] hashFile(File file, OpenSSLHashAlgorithms algorithm);

    byte[] generateSeedHash(byte[] seed);

    byte[] generateHmacSha(byte[] data, byte[] key);

    byte[] cipherMasterKey(byte[] pbkdf2Salt, byte[] encryptedKey, byte[] hmacSignature);

    byte[] deriveKey(char[] password, byte[] salt, int iterations);

    byte[] retrieveMasterKey(String pin, Context context);
}
