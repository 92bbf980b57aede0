/*
 * Encrypts UTF-8 text with an RSA public key given as X.509-encoded bytes and returns the result
 * as Base64. It uses OAEP padding with SHA-512 for both the digest and MGF1, and the default empty
 * label.
 */
package com.moengage.core.security.internal

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

private const val CIPHER_TRANSFORMATION = "RSA/ECB/OAEPPadding"

private const val ALGORITHM_NAME_RSA = "RSA"

private const val MGF_NAME = "MGF1"

private const val MD_NAME = "SHA-512"

internal fun encryptUsingRsaAlgo(key: ByteArray, plaintext: String): String? {
    val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
    val oaepParams =
        OAEPParameterSpec(
            MD_NAME,
            MGF_NAME,
            MGF1ParameterSpec.SHA512,
            PSource.PSpecified.DEFAULT,
        )
    val publicSpec = X509EncodedKeySpec(key)
    val keyFactory: KeyFactory = KeyFactory.getInstance(ALGORITHM_NAME_RSA)
    val publicKey: PublicKey = keyFactory.generatePublic(publicSpec)
    cipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParams)
    // OAEP with SHA-512 limits plaintext to the key size in bytes minus 130, for example 126 bytes
    // for a 2048-bit key. Longer input makes doFinal throw.
    val encryptedBytes: ByteArray = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
}
