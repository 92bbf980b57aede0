/*
 * A logger fans a line out to a set of adapters that can grow at runtime. The message and the data
 * are built lazily and at most once per call, and only when some adapter accepts the level.
 * Nothing thrown while logging reaches the caller. The companion wraps a default logcat-only
 * logger for code that has no instance.
 */
package com.moengage.core.internal.logger

import com.moengage.core.LogLevel
import com.moengage.core.config.LogConfig
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.model.logging.LogData
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Logger of one SDK instance ([subTag] is the instance id). A line is built only when at least
 * one adapter accepts its level.
 */
class Logger private constructor(
    private val tag: String,
    private val subTag: String,
    adapters: Set<LogAdapter>
) {

    /**
     * The set is copied, so the caller's set is not shared, and iterating over a snapshot lets
     * addAdapter run during a log call.
     */
    private val adapters = CopyOnWriteArraySet(adapters)

    internal fun addAdapter(adapter: LogAdapter) {
        adapters.add(adapter)
    }

    /**
     * Returns the live set, so adapters added later show up in it.
     */
    internal fun getAdapters(): Set<LogAdapter> = adapters

    @JvmOverloads
    fun log(
        logLevel: Int = LogLevel.INFO.value,
        throwable: Throwable? = null,
        logData: (() -> List<LogData>)? = null,
        message: () -> String
    ) {
        try {
            var text: String? = null
            var data: List<LogData>? = null
            var isDataBuilt = false
            for (adapter in adapters) {
                if (!adapter.isLoggable(logLevel)) continue
                // The message lambda runs on the first accepting adapter and its result is reused
                // for the rest.
                val line = text ?: message().also { text = it }
                // The flag is needed because a null logData result must also be reused rather than
                // rebuilt.
                if (!isDataBuilt) {
                    data = logData?.invoke()
                    isDataBuilt = true
                }
                adapter.log(logLevel, tag, subTag, line, data, throwable)
            }
        } catch (_: Throwable) {
            // logging must never break the caller
        }
    }

    @JvmOverloads
    fun log(
        logLevel: LogLevel,
        throwable: Throwable? = null,
        logData: (() -> List<LogData>)? = null,
        message: () -> String
    ) {
        log(logLevel.value, throwable, logData, message)
    }

    companion object {

        /**
         * Verbose with release-build logging allowed, used while instance-agnostic logs are
         * enabled.
         */
        private val verboseConfig = LogConfig(LogLevel.VERBOSE.value, true)
        private val defaultConfig = LogConfig.defaultConfig()

        /**
         * Instance agnostic logger: debug builds only, unless all logs were enabled.
         */
        private val defaultLogger = Logger(
            "MoEngage",
            "",
            setOf(LogcatLogAdapter {
                // Evaluated on every line, so toggling the global flag takes effect for the next
                // line.
                if (GlobalState.instanceAgnosticLogsEnabled) verboseConfig else defaultConfig
            })
        )

        internal fun with(tag: String, subTag: String, adapters: Set<LogAdapter>): Logger =
            Logger(tag, subTag, adapters)

        @JvmStatic
        @JvmOverloads
        fun print(
            logLevel: Int = LogLevel.INFO.value,
            throwable: Throwable? = null,
            logData: (() -> List<LogData>)? = null,
            message: () -> String
        ) {
            defaultLogger.log(logLevel, throwable, logData, message)
        }

        @JvmStatic
        @JvmOverloads
        fun print(
            logLevel: LogLevel,
            throwable: Throwable? = null,
            logData: (() -> List<LogData>)? = null,
            message: () -> String
        ) {
            defaultLogger.log(logLevel.value, throwable, logData, message)
        }
    }
}
