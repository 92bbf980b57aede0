/*
 * Holds two mutable JWT authorization flags. defaultConfig turns JWT off and leaves
 * shouldEnableForAllUsers false through its default argument.
 */
package com.moengage.core.config

import kotlin.jvm.JvmStatic
import kotlinx.serialization.Serializable

/**
 * JvmOverloads gives Java a one-flag constructor besides the two-flag one.
 */
@Serializable
class NetworkAuthorizationConfig @JvmOverloads constructor(
    var isJwtEnabled: Boolean,
    var shouldEnableForAllUsers: Boolean = false
) {

    override fun toString(): String {
        return "NetworkAuthorizationConfig(isJwtEnabled=$isJwtEnabled, shouldEnableForAllUsers=$shouldEnableForAllUsers)"
    }

    companion object {
        @JvmStatic
        fun defaultConfig(): NetworkAuthorizationConfig = NetworkAuthorizationConfig(false)
    }
}
