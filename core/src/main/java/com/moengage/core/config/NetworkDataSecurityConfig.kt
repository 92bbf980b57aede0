/*
 * Serializable setting for whether network data encryption is on, plus encoded debug and release
 * keys visible only inside this module.
 */
package com.moengage.core.config

import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable

@Serializable
class NetworkDataSecurityConfig(
    val isEncryptionEnabled: Boolean,
    internal val encryptionEncodedDebugKey: String,
    internal val encryptionEncodedReleaseKey: String
) {

    /**
     * Only the release key appears, labelled encryptionKey; the debug key is omitted.
     */
    override fun toString(): String {
        return "NetworkDataSecurityConfig(" +
                "isEncryptionEnabled=$isEncryptionEnabled, " +
                "encryptionKey=$encryptionEncodedReleaseKey" +
                ")"
    }

    companion object {
        /**
         * Encryption disabled, both keys empty.
         */
        @JvmStatic
        fun defaultConfig(): NetworkDataSecurityConfig = NetworkDataSecurityConfig(false, "", "")
    }
}
