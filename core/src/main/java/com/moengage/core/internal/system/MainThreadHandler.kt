package com.moengage.core.internal.system

/**
 * Runs work on the platform's main thread.
 */
internal interface MainThreadHandler {
    fun handle(message: () -> Unit)
}
