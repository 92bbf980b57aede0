package com.moengage.core.internal.model.cryptography

/**
 * Defines the algorithm used for crypto-graphic operations
 */
internal enum class CryptographyAlgorithm
{
    /**
     * AES/GCM algorithm
     */
    AES_256_GCM,

    /**
     * RSA algorithm
     */
    RSA
}
