/*
 * Exposes the inbox UI module's info to the core, or an empty list when that module is not on the
 * classpath.
 */
package com.moengage.core.internal.inbox.ui

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo

internal object InboxUIManager {

    private val tag = "Core_" + InboxUIManager::class.java.simpleName

    internal fun getModuleInfo(): List<ModuleInfo> {
        return handler?.getModuleInfo() ?: emptyList()
    }

    /**
     * Lazy, so reflection runs on the first getModuleInfo call only; as? gives null if the loaded
     * class is not an InboxUIHandler.
     */
    private val handler: InboxUIHandler? by lazy {
        try {
            val handlerClass = Class.forName("com.moengage.inbox.ui.internal.InboxUIHandlerImpl")
            handlerClass?.newInstance() as? InboxUIHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$tag loadHandler() : InboxUI module not found" }
            null
        }
    }
}
