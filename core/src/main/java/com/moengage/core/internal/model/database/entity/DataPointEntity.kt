package com.moengage.core.internal.model.database.entity

/**
 * A tracked event as stored in the DATAPOINTS table; [details] is the event's JSON.
 */
internal data class DataPointEntity(
    val id: Long,
    val time: Long,
    val details: String
)
