/*
 * Holds a push amp sync interval and a whitelisted OEM set.
 */
package com.moengage.core.internal.model.remoteconfig

class RemotePushConfig(
    val pushAmpSyncInterval: Long,
    val whiteListedOems: Set<String>
)
