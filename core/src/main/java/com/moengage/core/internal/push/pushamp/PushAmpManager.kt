/*
 * Loads an optional push amp handler by reflection, once, when this object is first used. It then
 * forwards app-open, module and instance initialisation, background setup, data clearing and
 * module info queries to that handler. If the implementation class can't be loaded or created,
 * handler stays null. Every forwarding call then does nothing, hasModule returns false and
 * getModuleInfo returns an empty list.
 */
package com.moengage.core.internal.push.pushamp

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance

object PushAmpManager {

    private const val TAG = "Core_PushAmpManager"

    private var handler: PushAmpHandler? = null

    init {
        loadHandler()
    }

    /**
     * Any Throwable is caught, including a missing class, a failed instantiation or a failed cast,
     * so handler is only set when all three steps succeed.
     */
    private fun loadHandler() {
        try {
            val handlerClass = Class.forName("com.moengage.pushamp.internal.PushAmpHandlerImpl")
            handler = handlerClass.newInstance() as PushAmpHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) {
                "$TAG loadHandler() : Push Amp Module not found."
            }
        }
    }

    internal fun onAppOpen(context: Context, sdkInstance: SdkInstance) {
        handler?.onAppOpen(context = context, sdkInstance = sdkInstance)
    }

    internal fun initialiseModule(context: Context) {
        handler?.initialiseModule(context)
    }

    fun hasModule(): Boolean {
        return handler != null
    }

    internal fun setupPushAmpForBackgroundMode(context: Context, sdkInstance: SdkInstance) {
        handler?.setupPushAmpForBackgroundMode(context, sdkInstance)
    }

    @WorkerThread
    internal fun clearData(context: Context, sdkInstance: SdkInstance) {
        handler?.clearData(context, sdkInstance)
    }

    /**
     * Falls back to an empty list both when no handler is loaded and when the handler returns
     * null.
     */
    internal fun getModuleInfo(): List<ModuleInfo> = handler?.getModuleInfo() ?: emptyList()

    internal fun initialise(context: Context, sdkInstance: SdkInstance) {
        handler?.initialise(context, sdkInstance)
    }
}
