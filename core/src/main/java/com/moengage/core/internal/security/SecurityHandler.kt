/*
 * Declares the cryptography operations a separately loaded security module supplies: turning a
 * request into a response, and encrypting or decrypting bytes with a given SecretKey.
 */
package com.moengage.core.internal.security

import androidx.annotation.Keep
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.cryptography.CryptographyRequest
import com.moengage.core.internal.model.cryptography.CryptographyResponse
import javax.crypto.SecretKey

/**
 * Kept from shrinking because SecurityManager casts a reflectively loaded class to this interface.
 */
@Keep
internal interface SecurityHandler : BaseModuleHandler {
    fun cryptoText(cryptographyRequest: CryptographyRequest): CryptographyResponse

    /**
     * Encryption may return null, while decryption returns a non-null byte array.
     */
    fun encryptUsingSecretKey(secretKey: SecretKey, plainTextBytes: ByteArray) :String?

    fun decryptUsingSecretKey(secretKey: SecretKey, encryptedText: String) :ByteArray
}
