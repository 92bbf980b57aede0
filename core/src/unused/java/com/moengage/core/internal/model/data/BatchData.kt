/*
 * Holds a report payload with id, retry count and retry reason; only id is read-only.
 */
package com.moengage.core.internal.model.data

internal data class BatchData(
    val id: Long,
    var payload: ReportPayload,
    var retryCount: Int,
    var retryReason: String
)
