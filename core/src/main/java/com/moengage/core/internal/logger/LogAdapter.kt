package com.moengage.core.internal.logger

import com.moengage.core.internal.model.logging.LogData

/**
 * A log destination. [Logger] writes to an adapter only when [isLoggable] allows the level.
 */
internal interface LogAdapter {

    fun isLoggable(logLevel: Int): Boolean

    fun log(
        logLevel: Int,
        tag: String,
        subTag: String,
        message: String,
        logData: List<LogData>?,
        throwable: Throwable?
    )
}
