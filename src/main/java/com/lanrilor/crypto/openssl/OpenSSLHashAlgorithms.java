/*
 * A constant's ordinal is its numeric id, which awGenerateFileHash turns back into the
 * MessageDigest name; UNKNOWN_ALGORITHM has no name.
 */
package com.lanrilor.crypto.openssl;

/** The digests that {@link CryptoOperations#hashFile} can compute. */
public enum OpenSSLHashAlgorithms {
    UNKNOWN_ALGORITHM(null),
    FIPS_SHA_256("SHA-256");

    final String javaName;

    OpenSSLHashAlgorithms(String javaName) {
        this.javaName = javaName;
    }

    public static int getNativeId(OpenSSLHashAlgorithms algorithm) {
        return algorithm.ordinal();
    }
}
