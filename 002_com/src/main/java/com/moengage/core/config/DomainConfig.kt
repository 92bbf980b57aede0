package com.moengage.core.config

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmStatic

@Serializable
internal data class DomainConfig(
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
