/*
 * Immutable holder with one flag for whether gzip is enabled.
 */
package com.moengage.core.internal.model.remoteconfig

class RemoteNetworkConfig(val isGzipEnabled: Boolean)
