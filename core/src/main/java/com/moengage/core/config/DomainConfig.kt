package com.moengage.core.config

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic

/**
 * @property customBaseDomain authority (host or host:port) used for API calls instead of the data
 * center's host; blank for the data center's host.
 */
@Serializable
data class DomainConfig(
    val customBaseDomain: String
) {

    companion object {
        /**
         * Lets Java call DomainConfig.defaultConfig() directly instead of through Companion.
         */
        @JvmStatic
        fun defaultConfig(): DomainConfig {
            return DomainConfig("")
        }
    }
}
