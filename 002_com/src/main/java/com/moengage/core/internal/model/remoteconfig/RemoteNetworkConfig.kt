package com.moengage.core.internal.model.remoteconfig

/**
 * Network setting from remote config, carrying only the gzip toggle.
 */
internal class RemoteNetworkConfig(val isGzipEnabled: Boolean)
