/*
 * Filters log lines by level, logging switch and build type, then writes them to logcat. The text
 * is built from the sub-tag, the message, any key-value data and a stack trace. The SDK level is
 * then mapped to a logcat priority.
 */
package com.moengage.core.internal.logger

import android.util.Log
import com.moengage.core.LogLevel
import com.moengage.core.config.LogConfig
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.model.logging.LogData

/**
 * Writes to logcat. The config is read on every line so a replaced [LogConfig] takes effect at
 * once; release builds log only when the config allows it.
 */
internal class LogcatLogAdapter(private val logConfig: () -> LogConfig) : LogAdapter {

    override fun isLoggable(logLevel: Int): Boolean {
        val config = logConfig()
        // A line passes only if global logging is on and its value does not exceed the configured
        // level, e.g. configured 3 accepts 2 and 3 but drops 4.
        return GlobalState.loggingEnabled && logLevel <= config.level &&
            (GlobalState.isDebugBuild || config.isEnabledForReleaseBuild)
    }

    override fun log(
        logLevel: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>?,
        throwable: Throwable?
    ) {
        val text = buildString {
            // An empty sub-tag adds no prefix, so subTag "abc", message "m" and data k=v give "abc
            // m\nk: v".
            if (subTag.isNotEmpty()) append(subTag).append(' ')
            append(message)
            logData?.forEach { append('\n').append(it.key).append(": ").append(it.value) }
            if (throwable != null) append('\n').append(Log.getStackTraceString(throwable))
        }
        val priority = when (logLevel) {
            LogLevel.ERROR.value -> Log.ERROR
            LogLevel.WARN.value -> Log.WARN
            LogLevel.INFO.value -> Log.INFO
            LogLevel.DEBUG.value -> Log.DEBUG
            else -> Log.VERBOSE
        }
        Log.println(priority, tag, text)
    }
}
