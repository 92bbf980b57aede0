/*
 * Public, serializable container for a StorageEncryptionConfig. Its default nests the encryption
 * default, so encryption starts disabled.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

/**
 * Contains properties that can be used to configure storage encryption.
 *
 */
@Serializable
public class StorageSecurityConfig(
    public val storageEncryptionConfig: StorageEncryptionConfig
) {

    internal companion object {
        fun defaultConfig(): StorageSecurityConfig {
            return StorageSecurityConfig(storageEncryptionConfig = StorageEncryptionConfig.defaultConfig())
        }
    }

    override fun toString(): String {
        // The nested value prints through StorageEncryptionConfig's own toString.
        return "(storageEncryptionConfig=$storageEncryptionConfig)"
    }
}
