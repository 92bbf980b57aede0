package com.moengage.core.config

import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable

@Serializable
class NetworkAuthorizationConfig(var isJwtEnabled: Boolean) {

    override fun toString(): String {
        return "NetworkAuthorizationConfig(isJwtEnabled=$isJwtEnabled)"
    }

    companion object {
        @JvmStatic
        fun defaultConfig(): NetworkAuthorizationConfig = NetworkAuthorizationConfig(false)
    }
}
