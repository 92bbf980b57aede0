/*
 * Immutable holder whose one flag says whether in-app stats are enabled.
 */
package com.moengage.core.internal.model.remoteconfig

class RemoteInAppConfig(
    val isStatsEnabled: Boolean,
)
