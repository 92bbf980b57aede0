/*
 * Holds a report payload for kotlinx.serialization: a view count, per-view details, sync metadata,
 * optional identifiers and device JSON, and raw JSON query parameters.
 */
package com.moengage.core.internal.model.network.data

import com.moengage.core.internal.model.data.BatchIdentifiers
import com.moengage.core.internal.model.data.ReportSyncMeta
import com.moengage.core.internal.model.data.ViewInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Identifiers and device default to null, so input may leave them out; queryParams has no default
 * and must be present.
 */
@Serializable
internal data class ReportAddPayload(
    @SerialName("viewsCount") val viewsCount: Int,
    @SerialName("viewsInfo") val viewsInfo: List<ViewInfo>,
    @SerialName("meta") val meta: ReportSyncMeta,
    @SerialName("identifiers") val identifiers: BatchIdentifiers? = null,
    @SerialName("device") val device: JsonObject? = null,
    @SerialName("query_params") val queryParams: JsonObject,
)
