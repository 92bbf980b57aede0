/*
 * Holds a batch id, request time, tracking preferences and optional integrations, serialized by
 * kotlinx.serialization.
 */
package com.moengage.core.internal.model.network.data

import com.moengage.core.internal.model.IntegrationMeta
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has an explicit SerialName, so renaming a property leaves its JSON key unchanged.
 */
@Serializable
internal data class DeviceMeta(
    @SerialName("bid")
    internal val batchId: String,
    @SerialName("request_time")
    internal val requestTime: String,
    @SerialName("dev_pref")
    internal val deviceTrackingPreferences: DeviceTrackingPreference,
    @SerialName("integrations")
    internal val integrations: List<IntegrationMeta>?,
)
