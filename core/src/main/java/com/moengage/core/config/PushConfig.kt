/*
 * Serializable push settings that combine a token retry interval with notification, FCM and
 * PushKit sub-configs; the fields are var, so callers can replace parts after creation.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

@Serializable
class PushConfig(
  var tokenRetryInterval: Long,
  var meta: NotificationConfig,
  var fcm: FcmConfig,
  var pushKit: PushKitConfig
) {

  companion object {
    /**
     * Builds each part from that sub-config's own default, and JvmStatic lets Java call it as a
     * static method.
     */
    @JvmStatic
    fun defaultConfig() = PushConfig(
        tokenRetryInterval = PUSH_CONFIG_DEFAULT_TOKEN_RETRY_INTERVAL,
        meta = NotificationConfig.defaultConfig(),
        fcm = FcmConfig.defaultConfig(),
        pushKit = PushKitConfig.defaultConfig()
    )
  }
  
  override fun toString(): String {
    return "(tokenRetryInterval=$tokenRetryInterval, meta=$meta, fcm=$fcm, pushKit=$pushKit)"
  }
}
