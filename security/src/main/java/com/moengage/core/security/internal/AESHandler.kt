/*
 * Encrypts and decrypts with AES in GCM mode and a 128-bit tag. The exchanged text is Base64 of
 * the IV followed by the cipher text and tag. With raw key bytes, a random 32-byte IV is supplied.
 * With a SecretKey, the cipher picks its own IV and decryption reads a 12-byte prefix. Each key
 * form can only decrypt output from its own encrypt, because the IV length must match.
 */
package com.moengage.core.security.internal

import android.util.Base64
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

private const val GCM_IV_LENGTH_32 = 32

private const val GCM_IV_LENGTH_12 = 12

private const val ALGORITHM_NAME_AES = "AES"

private const val CIPHER_TRANSFORMATION = "$ALGORITHM_NAME_AES/GCM/NoPadding"

private const val GCM_AUTHENTICATION_TAG_LENGTH = 128

internal fun encryptAESGCM(key: ByteArray, plaintext: String): String {
    // A fresh random IV is made on each call, since GCM with a repeated IV under the same key
    // loses its guarantees.
    val iv = ByteArray(GCM_IV_LENGTH_32)
    SecureRandom().nextBytes(iv)
    val keySpec = SecretKeySpec(key, ALGORITHM_NAME_AES)
    val spec = GCMParameterSpec(GCM_AUTHENTICATION_TAG_LENGTH, iv)
    return encrypt(plaintext.toByteArray(Charsets.UTF_8)) { cipher: Cipher ->
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec)
    }
}

internal fun decryptAESGCM(key: ByteArray, cipherMessage: String): String {
    val keySpec = SecretKeySpec(key, ALGORITHM_NAME_AES)
    return decrypt(keySpec, cipherMessage, GCM_IV_LENGTH_32).toString(Charsets.UTF_8)
}

internal fun encryptAESGCM(key: SecretKey, plainBytes: ByteArray): String {
    return encrypt(plainBytes) { cipher: Cipher -> cipher.init(Cipher.ENCRYPT_MODE, key) }
}

internal fun decryptAESGCM(key: SecretKey, cipherMessage: String): ByteArray {
    return decrypt(key, cipherMessage, GCM_IV_LENGTH_12)
}

// Output is Base64 of the IV followed by the cipher text.
private fun encrypt(plainBytes: ByteArray, initCipher: (Cipher) -> Unit): String {
    val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
    initCipher(cipher)
    val cipherText: ByteArray = cipher.doFinal(plainBytes)
    // For example, 5 plaintext bytes with a 32-byte IV give 32 + 5 + 16 tag bytes = 53 bytes
    // before Base64.
    val byteBuffer = ByteBuffer.allocate(cipher.iv.size + cipherText.size)
    byteBuffer.put(cipher.iv)
    byteBuffer.put(cipherText)
    return Base64.encodeToString(byteBuffer.array(), Base64.DEFAULT)
}

private fun decrypt(key: SecretKey, cipherMessage: String, ivLength: Int): ByteArray {
    val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
    val cipherBytes = Base64.decode(cipherMessage, Base64.DEFAULT)
    val spec = GCMParameterSpec(GCM_AUTHENTICATION_TAG_LENGTH, cipherBytes, 0, ivLength)
    cipher.init(Cipher.DECRYPT_MODE, key, spec)
    // doFinal verifies the tag and throws on a wrong key, altered bytes or a mismatched IV length.
    // The callers in SecurityHandlerImpl catch this.
    return cipher.doFinal(cipherBytes, ivLength, cipherBytes.size - ivLength)
}
