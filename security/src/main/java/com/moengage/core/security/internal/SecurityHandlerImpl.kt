/*
 * Implements the SDK's SecurityHandler by routing requests to this package's AES-GCM and RSA
 * helpers. Their exceptions become failure values instead of propagating. cryptoText picks a
 * helper by algorithm and then by direction, passing raw key bytes and text. The secret-key
 * methods use the SecretKey form of AES-GCM with byte payloads. Failures are logged under a tag
 * built from MODULE_TAG, and no state is kept between calls because setup does nothing.
 */
package com.moengage.core.security.internal

import android.content.Context
import androidx.annotation.Keep
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.cryptography.CryptographyAlgorithm
import com.moengage.core.internal.model.cryptography.CryptographyRequest
import com.moengage.core.internal.model.cryptography.CryptographyResponse
import com.moengage.core.internal.model.cryptography.CryptographyState
import com.moengage.core.internal.model.cryptography.CryptographyType
import com.moengage.core.internal.security.SecurityHandler
import javax.crypto.SecretKey

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
internal class SecurityHandlerImpl : SecurityHandler {

    private val tag = MODULE_TAG + SecurityHandlerImpl::class.java.simpleName

    override fun setup(context: Context, sdkInstance: SdkInstance) {
        // No-Op
    }

    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(ModuleInfo("security", "4.4.0"))
    }

    /**
     * Any Throwable, such as bad Base64, a wrong key or a failed tag check, yields FAILURE with no
     * cipherText. For RSA with DECRYPT the helper returns null, so the response is SUCCESS with a
     * null cipherText.
     */
    override fun cryptoText(cryptographyRequest: CryptographyRequest): CryptographyResponse {
        try {
            val cryptedText = when (cryptographyRequest.algorithm) {
                CryptographyAlgorithm.AES_256_GCM -> cryptoAESGCM(cryptographyRequest)
                CryptographyAlgorithm.RSA -> cryptoRSA(cryptographyRequest)
            }

            return CryptographyResponse(status = CryptographyState.SUCCESS, cipherText = cryptedText)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag cryptoText() : " }
            return CryptographyResponse(status = CryptographyState.FAILURE)
        }
    }

    override fun encryptUsingSecretKey(secretKey: SecretKey, plainTextBytes: ByteArray): String? {
        try {
            return encryptAESGCM(secretKey, plainTextBytes)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag encryptUsingSecretKey() : " }
        }
        // Reached only when encryption threw.
        return null
    }

    override fun decryptUsingSecretKey(secretKey: SecretKey, encryptedText: String): ByteArray {
        try {
            return decryptAESGCM(secretKey, encryptedText)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$tag decryptUsingSecretKey() : " }
        }
        // After a logged failure the caller gets an empty array instead of an exception.
        return ByteArray(0)
    }

    private fun cryptoAESGCM(cryptographyRequest: CryptographyRequest): String {
        // ENCRYPT returns Base64 of the IV plus cipher text. DECRYPT expects that same format and
        // returns the plaintext decoded as UTF-8.
        return when (cryptographyRequest.cryptographyType) {
            CryptographyType.ENCRYPT -> {
                encryptAESGCM(
                    cryptographyRequest.key,
                    cryptographyRequest.text
                )
            }
            CryptographyType.DECRYPT -> {
                decryptAESGCM(
                    cryptographyRequest.key,
                    cryptographyRequest.text
                )
            }
        }
    }

    private fun cryptoRSA(cryptographyRequest: CryptographyRequest): String? {
        return when (cryptographyRequest.cryptographyType) {
            CryptographyType.ENCRYPT -> {
                encryptUsingRsaAlgo(
                    cryptographyRequest.key,
                    cryptographyRequest.text
                )
            }
            // Only encryption is handled for RSA here.
            CryptographyType.DECRYPT -> null
        }
    }
}
