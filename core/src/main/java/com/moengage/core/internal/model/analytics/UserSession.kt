package com.moengage.core.internal.model.analytics

/**
 * A user session. [startTime] is ISO-8601; [lastInteractionTime] is in milliseconds and moves with
 * each interaction, and the session expires after the remote inactivity duration.
 */
internal data class UserSession(
    val sessionId: String,
    val startTime: String,
    var source: TrafficSource?,
    var lastInteractionTime: Long
)
