/*
 * Enumerates three result states for cryptography: success, failure, or module not found.
 */
package com.moengage.core.internal.model.cryptography

internal enum class CryptographyState
{
    SUCCESS,
    FAILURE,
    MODULE_NOT_FOUND
}
