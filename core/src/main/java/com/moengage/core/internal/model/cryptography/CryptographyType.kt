/*
 * Names the two directions of a cryptographic operation: encrypt or decrypt.
 */
package com.moengage.core.internal.model.cryptography

internal enum class CryptographyType
{
    ENCRYPT,
    DECRYPT
}
