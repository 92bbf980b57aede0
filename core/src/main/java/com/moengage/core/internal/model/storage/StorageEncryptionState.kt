/*
 * Two-valued flag telling whether stored data is encrypted or plain.
 */
package com.moengage.core.internal.model.storage

internal enum class StorageEncryptionState {
    ENCRYPTED, NON_ENCRYPTED
}
