package com.moengage.core.internal.model.data

import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.internal.model.network.data.DeviceTrackingPreference
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Represents meta data for a batch.
 */
@Serializable
internal data class BatchMetaData(
    val bid: String,
    @SerialName("request_time")
    val requestTime: String,
    @SerialName("b_num")
    val batchNumber: Long,
    val source: List<BatchSource> = emptyList(),
    val session: BatchSession? = null,
    @SerialName("dev_pref")
    val devicePreferences: DeviceTrackingPreference? = null,
    val integratedModules: Map<String, String>? = null,
    val integrations: List<IntegrationMeta>? = null,
    @SerialName("featuresUsage")
    val featureUsage: Map<String, String>? = null
)
