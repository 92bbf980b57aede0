/*
 * Serializable flag for PushKit token registration, which is off by default.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
class PushKitConfig(
  val isRegistrationEnabled: Boolean
) {

  companion object {
    @JvmStatic
    fun defaultConfig() = PushKitConfig(isRegistrationEnabled = false)
  }

  /**
   * The printed label differs from the property name isRegistrationEnabled.
   */
  override fun toString(): String {
    return "(isTokenRegistrationEnabled=$isRegistrationEnabled)"
  }
}
