/*
 * Supplies module information from a handler that is created on first use through createInstance
 * from a fixed class name. If creating it throws, the error is logged and the handler stays null,
 * so getModuleInfo returns an empty list instead of failing.
 */
package com.moengage.core.internal.debugger

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.utils.createInstance

internal object IntegrationVerifierManager {

    private const val TAG = "Core_IntegrationVerifierManager"

    /**
     * The lazy delegate also caches the null from a failed attempt, so creation is tried only once
     * per process.
     */
    private val handler: IntegrationVerifierHandler? by lazy {
        try {
            return@lazy createHandler()
        } catch (throwable: Throwable) {
            Logger.print(LogLevel.ERROR, throwable) {
                "$TAG Error while initializing IntegrationVerifierHandler"
            }
            null
        }
    }

    internal fun getModuleInfo(): List<ModuleInfo> {
        // Null when the handler is absent or when it returns null itself; both cases give an empty
        // list.
        handler?.getModuleInfo()?.let {
            return it
        }
        return emptyList()
    }

    private fun createHandler(): IntegrationVerifierHandler? =
        createInstance<IntegrationVerifierHandler>("com.moengage.integrationverifier.internal.IntegrationVerifierHandlerImpl")
}
