/*
 * Holds the serializable FCM registration switch, with a default factory that turns registration
 * on.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
class FcmConfig(
    val isRegistrationEnabled: Boolean,
) {

    /**
     * Lists only the field, with no class name.
     */
    override fun toString(): String {
        return "(isRegistrationEnabled=$isRegistrationEnabled)"
    }

    public companion object {
        @JvmStatic
        public fun defaultConfig() =
            FcmConfig(
                isRegistrationEnabled = true,
            )
    }
}
