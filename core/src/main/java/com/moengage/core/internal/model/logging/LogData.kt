package com.moengage.core.internal.model.logging

import kotlinx.serialization.Serializable

/**
 * A named piece of structured data attached to a log line; [value] is a JSON string.
 */
@Serializable
data class LogData(val key: String, val value: String)
