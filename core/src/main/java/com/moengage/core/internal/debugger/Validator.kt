package com.moengage.core.internal.debugger

import com.moengage.core.LogLevel
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.logger.Logger

private const val TAG = "Core_Validator"

/**
 * Reports this integration error when [condition] is false: thrown in a debug build while the
 * integration validator is enabled, only logged otherwise.
 */
internal fun Throwable.validate(condition: () -> Boolean = { false }) {
    if (condition()) return
    if (GlobalState.isDebugBuild && GlobalState.integrationValidatorEnabled) throw this
    Logger.print(LogLevel.ERROR, this) { "$TAG validate() : Integration error" }
}

@JvmName("validateThrowable")
internal fun validate(throwable: Throwable, condition: () -> Boolean) {
    throwable.validate(condition)
}
