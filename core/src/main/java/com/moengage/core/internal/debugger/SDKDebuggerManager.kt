/*
 * Builds an SDKDebuggerHandler once from a fully qualified class name and forwards module-info
 * requests to it. When the handler cannot be created, callers get an empty list instead of an
 * error.
 */
package com.moengage.core.internal.debugger

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.utils.createInstance

internal object SDKDebuggerManager {

    private const val TAG = "Core_SDKDebuggerManager"

    /**
     * Evaluated once; a failed creation caches null permanently.
     */
    private val handler: SDKDebuggerHandler? by lazy {
        try {
            return@lazy createHandler()
        } catch (throwable: Throwable) {
            // Creation errors are logged and swallowed here, so getModuleInfo never fails because
            // of them.
            Logger.print(LogLevel.ERROR, throwable) {
                "$TAG Failed to initialize SDKDebuggerHandler"
            }
            null
        }
    }

    internal fun getModuleInfo(): List<ModuleInfo> {
        // Empty list when the handler is unavailable or returns null.
        handler?.getModuleInfo()?.let {
            return it
        }
        return emptyList()
    }

    private fun createHandler(): SDKDebuggerHandler? =
        createInstance<SDKDebuggerHandler>("com.moengage.sdk.debugger.internal.SDKDebuggerHandlerImpl")
}
