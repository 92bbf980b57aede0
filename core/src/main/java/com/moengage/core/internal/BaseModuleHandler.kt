package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance

/**
 * A Base Handler interface, which is implemented by all handlers
 * and used by module manager to fetch module information of respective modules.
 * */
interface BaseModuleHandler {
    /**
     * Fetches [ModuleInfo] of respective module.
     * */
    fun getModuleInfo(): List<ModuleInfo>

    /**
     * Sets the module up for the given instance; modules needing no setup keep this default.
     */
    fun setup(context: Context, sdkInstance: SdkInstance) {}
}
