/*
 * Encrypts and decrypts byte arrays with AES in GCM mode, packing everything decryption needs into
 * one self-describing buffer. encrypt lets the cipher pick the IV, then writes the header bytes
 * from CryptoConstants.getEmptyBytes(), an IV-length byte, a tag-length byte, the IV and the
 * ciphertext with its appended tag. decrypt reads that same layout back, so both must use the same
 * header length. Each returns null after logging one of its listed crypto exceptions and rethrows
 * any other exception.
 */
package com.lanrilor.crypto

import android.annotation.SuppressLint
import com.lanrilor.util.Logger
import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec

class AWCipher(){

    companion object{
        @SuppressLint("NewApi")
        fun encrypt(plainText: ByteArray, key: Key): ByteArray? {
            var result: ByteArray? = null
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is passed, so the provider generates one, and it is read back from
                // cipher.iv after doFinal.
                cipher.init(Cipher.ENCRYPT_MODE, key)
                val aesGcmCipher = cipher.doFinal(plainText)
                val initVector = cipher.iv

                // header, IV length byte, tag length byte, IV, cipher text with tag
                result = ByteBuffer
                        .allocate(CryptoConstants.getEmptyBytes().size + 1 +
                                1 + initVector.size + aesGcmCipher.size)
                        .put(CryptoConstants.getEmptyBytes())
                        .put(initVector.size.toByte())
                        .put((aesGcmCipher.size - plainText.size).toByte())
                        .put(initVector)
                        .put(aesGcmCipher)
                        .array()
            } catch (e: Exception) {
                // Only these checked crypto failures are swallowed, leaving result null; anything
                // else, including runtime errors, propagates.
                when (e) {
                    is NoSuchAlgorithmException,
                    is NoSuchPaddingException,
                    is InvalidKeyException,
                    is IllegalBlockSizeException,
                    is BadPaddingException -> Logger.e(CryptoConstants.getTag(), "Error encrypting plain text", e)
                    else -> throw e
                }
            }
            return result
        }

        @SuppressLint("NewApi")
        fun decrypt(cipherTextWithHeaders: ByteArray, key: Key): ByteArray? {
            var result: ByteArray? = null
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // Both lengths sit at the offsets right after the header, mirroring the order
                // encrypt writes them.
                val initVectorSize = cipherTextWithHeaders[CryptoConstants.getEmptyBytes().size].toInt()
                val authTagSize = cipherTextWithHeaders[CryptoConstants.getEmptyBytes().size+1].toInt()

                val iv = ByteArray(initVectorSize)
                System.arraycopy(cipherTextWithHeaders, CryptoConstants.getEmptyBytes().size+2, iv, 0, initVectorSize)
                // The stored tag length is in bytes while GCMParameterSpec takes bits, so 16
                // becomes 128.
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(authTagSize*8, iv))

                // Everything after the header, the two length bytes and the IV is ciphertext plus
                // tag; a tag mismatch in doFinal throws a BadPaddingException subtype, so altered
                // data yields null.
                val startIndex = CryptoConstants.getEmptyBytes().size+1+1+iv.size
                val cipherText = ByteArray(cipherTextWithHeaders.size - startIndex)
                System.arraycopy(cipherTextWithHeaders, startIndex, cipherText, 0, cipherTextWithHeaders.size - startIndex)
                result = cipher.doFinal(cipherText)

            } catch (e: Exception) {
                // Also catches InvalidAlgorithmParameterException, raised when the IV or tag
                // length read from the buffer is rejected.
                when (e) {
                    is NoSuchAlgorithmException,
                    is NoSuchPaddingException,
                    is InvalidKeyException,
                    is InvalidAlgorithmParameterException,
                    is IllegalBlockSizeException,
                    is BadPaddingException -> Logger.e(CryptoConstants.getTag(), "Error decrypting cipher text", e)
                    else -> throw e
                }
            }
            return result
        }
    }
}
