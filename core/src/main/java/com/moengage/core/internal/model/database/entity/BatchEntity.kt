package com.moengage.core.internal.model.database.entity

import org.json.JSONObject

/**
 * A batch of data points waiting to be sent, as stored in the BATCH_DATA table.
 */
internal data class BatchEntity(
    val id: Long,
    val payload: JSONObject,
    val retryCount: Int = 0,
    val retryReason: String = ""
)
