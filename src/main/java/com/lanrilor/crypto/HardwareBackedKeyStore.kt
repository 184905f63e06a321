/*
 * Wraps the Android Keystore provider to store, look up, delete and inspect AES keys by alias.
 * getInstance builds the single object and loads the keystore into a companion-level field that
 * every method uses, so it must succeed before any other call. Keys are generated with
 * KeyGenerator and then imported, restricted to encrypt and decrypt in GCM mode without padding,
 * which is the same mode AWCipher uses. The listed checked keystore errors are wrapped in
 * HardwareBackedKeystoreException, and other exceptions pass through unchanged.
 */
package com.lanrilor.crypto

import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import java.io.IOException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

class HardwareBackedKeyStore private constructor() {

    companion object {

        private var instance: HardwareBackedKeyStore? = null
        /**
         * Shared by all methods of the instance and assigned only by initKeystore.
         */
        private lateinit var keyStore: KeyStore

        @Throws(HardwareBackedKeystoreException::class)
        fun getInstance(): HardwareBackedKeyStore {
            if (null == instance) {
                // The lock and the second null check let only one thread create and load the
                // instance.
                synchronized(HardwareBackedKeyStore::class) {
                    if (null == instance) {
                        // Kept only once the key store loaded, so a failed load is retried.
                        instance = HardwareBackedKeyStore().apply { initKeystore() }
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Provider name used both to open the keystore and to build the SecretKeyFactory that reads
     * key info.
     */
    private val providerName = "AndroidKeyStore"

    @Throws(HardwareBackedKeystoreException::class)
    private fun initKeystore() {
        try {
            // AndroidKeyStore is opened with load(null), taking no stream or password.
            keyStore = KeyStore.getInstance(providerName).apply { load(null) }
        } catch (e: Exception) {
            when (e) {
                is KeyStoreException,
                is IOException,
                is NoSuchAlgorithmException,
                is CertificateException ->
                    throw HardwareBackedKeystoreException("Failed to initialize SessionKeyStore", e)
                else -> throw e
            }
        }
    }

    @Throws(HardwareBackedKeystoreException::class)
    fun createAESKey(alias: String) {
        try {

            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES)
            // The 256-bit key is created here, outside the keystore, and enters it only through
            // the setEntry import below.
            generator.init(256)

            // setEntry overrides any existing entry under the same alias; the protection allows
            // only encryption and decryption with GCM and no padding, so other uses of the key are
            // rejected.
            keyStore.setEntry(alias,
                    KeyStore.SecretKeyEntry(generator.generateKey()),
                    KeyProtection.Builder(
                            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build())

        } catch (e: Exception) {
            // Only KeyStoreException and NoSuchAlgorithmException are wrapped; any other failure
            // is rethrown as is.
            when (e) {
                is KeyStoreException,
                is NoSuchAlgorithmException ->
                    throw HardwareBackedKeystoreException("Failed to store key in AndroidKeyStore", e)
                else -> throw e
            }
        }

    }

    @Throws(HardwareBackedKeystoreException::class)
    fun deleteKey(alias: String) {

        try {
            keyStore.deleteEntry(alias)
        } catch (e: KeyStoreException) {
            throw HardwareBackedKeystoreException("Failed to delete key entry", e)
        }

    }

    @Throws(HardwareBackedKeystoreException::class)
    fun exists(alias: String): Boolean {
        return try {
            // A null password is passed because keystore entries have none; an unknown alias gives
            // null and therefore false.
            keyStore.getKey(alias, null) != null
        } catch (e: Exception) {
            when (e) {
                is KeyStoreException,
                is NoSuchAlgorithmException,
                is UnrecoverableKeyException ->
                    throw HardwareBackedKeystoreException("Failed to get session key from AndroidKeyStore while checking exists", e)
                else -> throw e
            }
        }
    }

    @Throws(HardwareBackedKeystoreException::class)
    fun getKey(alias: String): Key {
        return try {
            // Same lookup as exists, returning the key object instead of a flag.
            keyStore.getKey(alias, null)
        } catch (e: Exception) {
            when (e) {
                is KeyStoreException,
                is NoSuchAlgorithmException,
                is UnrecoverableKeyException ->
                    throw HardwareBackedKeystoreException("Failed to get session key from AndroidKeyStore", e)
                else -> throw e
            }
        }
    }

    @Throws(HardwareBackedKeystoreException::class)
    fun isInSecureHardware(alias: String): Boolean {
        return try {
            // If the alias is missing or holds a non-secret key, the cast throws, and that
            // exception is rethrown without wrapping.
            val secretKey = keyStore.getKey(alias, null) as SecretKey
            val factory = SecretKeyFactory.getInstance(secretKey.algorithm, providerName)
            // KeyInfo is produced by a factory of the same provider and algorithm;
            // isInsideSecureHardware reports whether the key material is held in secure hardware.
            val factoryKeyInfo = factory.getKeySpec(secretKey, KeyInfo::class.java) as KeyInfo
            factoryKeyInfo.isInsideSecureHardware

        } catch (e: Exception) {
            when (e) {
                is KeyStoreException,
                is NoSuchAlgorithmException,
                is NoSuchProviderException,
                is InvalidKeySpecException,
                is UnrecoverableKeyException ->
                    throw HardwareBackedKeystoreException("Failed to read key property", e)
                else -> throw e
            }
        }
    }
}
