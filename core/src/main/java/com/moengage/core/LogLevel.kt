package com.moengage.core

/**
 * Priority of a log line; [value] is the SDK's numeric level (1 error to 5 verbose).
 */
enum class LogLevel(val value: Int) {
    ERROR(1),
    WARN(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5)
}
