/*
 * Immutable holder for an integer log level and a logging on/off flag.
 */
package com.moengage.core.internal.model.remoteconfig

class RemoteLogConfig(
    val logLevel: Int,
    val isLoggingEnabled: Boolean
)
