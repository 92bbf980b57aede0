package com.moengage.core.internal.model.reports

import com.moengage.core.internal.model.database.entity.DataPointEntity
import org.json.JSONObject

/**
 * Helper Class
 */
internal data class BatchCreationMeta(
    val batch: JSONObject?,
    val droppedEvents: List<DataPointEntity>,
    val batchedEvents: List<DataPointEntity>
)
