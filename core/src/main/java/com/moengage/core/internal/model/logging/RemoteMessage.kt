package com.moengage.core.internal.model.logging

/**
 * The content of a [RemoteLog]: the text, its structured data and an optional stack trace.
 */
internal data class RemoteMessage(
    val message: String,
    val data: List<LogData>,
    val trace: String? = null
)
