package com.moengage.core.internal.logger

import com.moengage.core.internal.model.logging.DebuggerLogConfig
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Encodes [data] as a JSON string for a log line's data.
 */
internal fun <T> encodeSerializableData(serializer: KSerializer<T>, data: T): String =
    Json.encodeToString(serializer, data)

/**
 * True while an SDK debugger session turned logging on and has not yet expired.
 */
internal fun isDebuggerLoggingEnabled(config: DebuggerLogConfig, currentMillis: Long): Boolean =
    config.isLoggingEnabled && currentMillis < config.nextVerificationTime
