package com.moengage.core.internal.model.cryptography

/**
 * Outcome of a cryptographic operation; [text] is the resulting text, null on failure.
 */
internal class CryptographyResponse(status: CryptographyState, cipherText: String? = null) {

    val state: CryptographyState = status

    val text: String? = cipherText
}
