package com.moengage.core.internal

import com.moengage.core.internal.model.ModuleInfo

/**
 * A Base Handler interface, which is implemented by all handlers
 * and used by module manager to fetch module information of respective modules.
 * */
internal interface  BaseModuleHandler {
    /**
     * Fetches [ModuleInfo] of respective module.
     * */
    fun getModuleInfo(): List<ModuleInfo>
}
