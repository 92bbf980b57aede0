package com.moengage.core.internal.model.logging

/**
 * What turned remote logging on.
 */
internal enum class RemoteLogSource {
    SDK_DEBUGGER,
    REMOTE_CONFIG
}
