package com.moengage.core.internal.remoteconfig

/**
 * Provides the data center config for the SDK.
 *
 * @param [host] The host of the datacenter.
 */
data class DataCenterConfig(val host: String?)
