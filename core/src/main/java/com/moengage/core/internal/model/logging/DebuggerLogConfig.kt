package com.moengage.core.internal.model.logging

import com.moengage.core.LogLevel
import kotlinx.serialization.Serializable

/**
 * Remote logging settings of an SDK debugger session, active until [nextVerificationTime]
 * (epoch millis).
 */
@Serializable
internal data class DebuggerLogConfig(
    val logLevel: Int,
    val isLoggingEnabled: Boolean,
    val nextVerificationTime: Long
) {
    companion object {
        fun defaultConfig(): DebuggerLogConfig = DebuggerLogConfig(LogLevel.ERROR.value, false, -1)
    }
}
