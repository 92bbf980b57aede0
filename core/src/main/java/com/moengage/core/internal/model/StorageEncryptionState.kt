package com.moengage.core.internal.model

/**
 * Holds information about the storage encryption
 */
internal enum class StorageEncryptionState
{
    /**
     * Encryption is enabled for this instance
     */
    ENCRYPTED,

    /**
     * Encryption is not setup or enabled for this instance
     */
    NON_ENCRYPTED
}
