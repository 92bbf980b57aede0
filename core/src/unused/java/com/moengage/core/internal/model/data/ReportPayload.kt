/*
 * Holds a report body that kotlinx.serialization maps to the JSON keys viewsCount, viewsInfo,
 * meta, identifiers and device.
 */
package com.moengage.core.internal.model.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * viewsCount is a separate value that nothing here ties to the size of viewsInfo; the three
 * nullable fields default to null, so decoding accepts input that lacks them.
 */
@Serializable
internal data class ReportPayload(
    @SerialName("viewsCount")
    val viewsCount: Int,
    @SerialName("viewsInfo")
    val viewsInfo: List<ViewInfo>,
    @SerialName("meta")
    val meta: ReportSyncMeta? = null,
    @SerialName("identifiers")
    val identifiers: BatchIdentifiers? = null,
    @SerialName("device")
    val device: JsonObject? = null,
)
