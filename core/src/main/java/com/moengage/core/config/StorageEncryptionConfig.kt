/*
 * Serializable wrapper around one encryption flag, with an internal constructor.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
public class StorageEncryptionConfig internal constructor(
    public val isEncryptionEnabled: Boolean,
) {
    internal companion object {
        /**
         * The default leaves storage encryption off.
         */
        fun defaultConfig(): StorageEncryptionConfig {
            return StorageEncryptionConfig(false)
        }
    }

    override fun toString(): String {
        // The label reads isStorageEncryptionEnabled, not the property name.
        return "(isStorageEncryptionEnabled=$isEncryptionEnabled)"
    }
}
