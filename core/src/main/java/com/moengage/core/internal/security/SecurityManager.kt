/*
 * Routes encryption and decryption to a security handler that is loaded by reflection once, when
 * this object is first used. If loading fails, the handler stays null: hasModule reports false,
 * getModuleInfo returns an empty list, and every crypto call throws
 * SecurityModuleMissingException. One pair of calls builds a CryptographyRequest from an
 * algorithm, raw key bytes and text; the other pair works with a SecretKey.
 */
package com.moengage.core.internal.security

import com.moengage.core.LogLevel
import com.moengage.core.internal.exception.SecurityModuleMissingException
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.cryptography.CryptographyAlgorithm
import com.moengage.core.internal.model.cryptography.CryptographyRequest
import com.moengage.core.internal.model.cryptography.CryptographyResponse
import com.moengage.core.internal.model.cryptography.CryptographyType
import javax.crypto.SecretKey

/**
 * Unlike RttManager, these operations throw SecurityModuleMissingException when the security
 * module is absent instead of doing nothing. Check hasModule first to avoid that.
 */
internal object SecurityManager {

    private val tag = "Core_SecurityManager"
    private var securityHandler: SecurityHandler? = null

    /**
     * The lookup runs only here, so a failed load is not retried for the life of the process.
     */
    init {
        loadHandler()
    }

    private fun loadHandler() {
        try {
            // The catch covers a missing class, a failed instantiation, and a class that is not a
            // SecurityHandler; each leaves the handler null.
            val securityModuleClass = Class.forName("com.moengage.core.security.internal.SecurityHandlerImpl")
            securityHandler = securityModuleClass.newInstance() as SecurityHandler
        } catch (exception: Exception) {
            Logger.print(LogLevel.INFO) { "$tag loadHandler() : Security module not found" }
        }
    }

    fun encrypt(algorithm: CryptographyAlgorithm, key: ByteArray, text: String): CryptographyResponse {
        // The request carries ENCRYPT; the elvis throws when no handler is loaded.
        return securityHandler?.cryptoText(
            CryptographyRequest(
                algorithm,
                CryptographyType.ENCRYPT, key, text
            )
        ) ?: throw SecurityModuleMissingException("Security Module Not integrated")
    }

    /**
     * Same as encrypt, except that the request is tagged DECRYPT.
     */
    fun decrypt(algorithm: CryptographyAlgorithm, key: ByteArray, text: String): CryptographyResponse {
        return securityHandler?.cryptoText(
            CryptographyRequest(
                algorithm,
                CryptographyType.DECRYPT, key, text
            )
        ) ?: throw SecurityModuleMissingException("Security Module Not integrated")
    }

    fun hasModule(): Boolean {
        return securityHandler != null
    }

    internal fun getModuleInfo(): List<ModuleInfo> {
        return securityHandler?.getModuleInfo() ?: emptyList()
    }

    @Throws(SecurityModuleMissingException::class)
    internal fun encrypt(key: SecretKey, plainTextBytes: ByteArray) : String? {
        // Reading the field into a local lets the null check and the call use the same handler.
        val handler = securityHandler
                ?: throw SecurityModuleMissingException("Security Module Not integrated")
        // The declared String? return lets the handler give back null.
        return handler.encryptUsingSecretKey(key, plainTextBytes)
    }

    @Throws(SecurityModuleMissingException::class)
    internal fun decrypt(key: SecretKey, encryptedText: String): ByteArray {
        // The elvis only fires for a missing handler, because decryptUsingSecretKey never returns
        // null.
        return securityHandler?.decryptUsingSecretKey(key, encryptedText)
                ?: throw SecurityModuleMissingException("Security Module Not integrated")
    }
}
