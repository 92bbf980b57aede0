/*
 * Holds device details as a kotlinx.serialization payload, mapping each property to a fixed JSON
 * key and carrying a DeviceMeta object and a raw JsonObject of query parameters.
 */
package com.moengage.core.internal.model.network.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The first six fields, meta and queryParams have no defaults, so every constructor call must pass
 * them, even as null; the remaining fields default to null.
 */
@Serializable
internal data class DeviceDataPayload(
    @SerialName("OS_VERSION") val osVersion: String?,
    @SerialName("OS_API_LEVEL") val osApiLevel: Int?,
    @SerialName("DEVICE") val deviceName: String?,
    @SerialName("MODEL") val modelName: String?,
    @SerialName("PRODUCT") val productName: String?,
    @SerialName("MANUFACTURER") val manufacturerName: String?,
    @SerialName("CARRIER") val carrierName: String? = null,
    @SerialName("DENSITYDPI") val deviceDensityDpi: Int? = null,
    @SerialName("WIDTH") val deviceWidth: Int? = null,
    @SerialName("HEIGHT") val deviceHeight: Int? = null,
    @SerialName("MOE_GAID") val gaid: String? = null,
    @SerialName("MOE_ISLAT") val isLimitedAdTracking: Int? = null,
    @SerialName("DEVICE_ID") val androidId: String? = null,
    @SerialName("meta") val meta: DeviceMeta,
    @SerialName("query_params") val queryParams: JsonObject
)
