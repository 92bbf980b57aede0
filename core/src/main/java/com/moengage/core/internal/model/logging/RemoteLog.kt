package com.moengage.core.internal.model.logging

/**
 * One log entry sent to the logging API; [time] is the epoch millis as text.
 */
internal data class RemoteLog(
    val type: String,
    val time: String,
    val remoteMessage: RemoteMessage
)
