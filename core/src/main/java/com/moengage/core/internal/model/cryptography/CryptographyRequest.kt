package com.moengage.core.internal.model.cryptography

/**
 * Input of a cryptographic operation: [text] is encrypted or decrypted with [key] using
 * [algorithm].
 */
internal class CryptographyRequest(
    val algorithm: CryptographyAlgorithm,
    val cryptographyType: CryptographyType,
    val key: ByteArray,
    val text: String
)
