/*
 * Holds a network encryption switch with its decoded key and version.
 */
package com.moengage.core.internal.model

class NetworkDataEncryptionKey(
    internal val isEncryptionEnabled: Boolean,
    internal val decodedEncryptionKey: String,
    internal val keyVersion: String
) {

    companion object {
        /**
         * Default keeps encryption disabled.
         */
        @JvmStatic
        fun defaultConfig() = NetworkDataEncryptionKey(false, "", "")
    }
}
