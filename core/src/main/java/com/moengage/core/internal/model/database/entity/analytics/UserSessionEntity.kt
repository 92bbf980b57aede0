/*
 * Holds one user session as a kotlinx serializable record, mapping each property to a snake_case
 * JSON key.
 */
package com.moengage.core.internal.model.database.entity.analytics

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding input without source_array yields an empty source list.
 */
@Serializable
internal data class UserSessionEntity(
    @SerialName("session_id")
    val sessionId: String,
    @SerialName("start_time")
    val startTime: String,
    @SerialName("source_array")
    var source: List<TrafficSourceEntity> = emptyList(),
    @SerialName("last_interaction_time")
    var lastInteractionTime: Long,
)
