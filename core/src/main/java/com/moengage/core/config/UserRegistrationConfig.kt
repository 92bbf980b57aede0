/*
 * Holds one flag telling whether user registration is enabled; it is serializable with
 * kotlinx.serialization and readable through toString.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
public class UserRegistrationConfig(
    val isRegistrationEnabled: Boolean
) {

    override fun toString(): String {
        return "UserRegistrationConfig(isRegistrationEnabled=$isRegistrationEnabled)"
    }

    public companion object {

        @JvmStatic
        public fun defaultConfig(): UserRegistrationConfig {
            // The default keeps registration off until a caller builds a config with true.
            return UserRegistrationConfig(
                isRegistrationEnabled = false
            )
        }
    }
}
