/*
 * Serializable flag for RTT background sync, which defaultConfig turns on.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
class RttConfig(
  val isBackgroundSyncEnabled: Boolean
) {

  companion object {
    /**
     * JvmStatic exposes defaultConfig as a static method to Java callers.
     */
    @JvmStatic
    fun defaultConfig() = RttConfig(isBackgroundSyncEnabled = true)
  }

  override fun toString(): String {
    return "(isBackgroundSyncEnabled=$isBackgroundSyncEnabled)"
  }
}
