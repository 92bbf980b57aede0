package com.moengage.core.internal.system

/**
 * Platform resources the SDK needs.
 */
internal interface SystemResources {
    val mainThreadHandler: MainThreadHandler
}
