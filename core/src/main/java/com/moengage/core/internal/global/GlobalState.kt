/*
 * Keeps process-wide flags for foreground state, build type, logging and integration validation,
 * each starting at the default shown.
 */
package com.moengage.core.internal.global

internal object GlobalState {

    var isForeground: Boolean = false
        internal set

    var isDebugBuild: Boolean = false
        internal set

    var loggingEnabled: Boolean = true
        internal set

    internal var instanceAgnosticLogsEnabled: Boolean = false

    internal var integrationValidatorEnabled: Boolean = true
}
