/*
 * Finds an optional rtt handler by class name through reflection and forwards SDK lifecycle calls
 * to it: module setup, initialisation, app open, background setup, database migration and data
 * clearing. The result of that one lookup is kept in a single nullable field that each forwarding
 * method reads with a safe call.
 */
package com.moengage.core.internal.rtt

import android.content.Context
import androidx.annotation.RestrictTo
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Without the rtt module on the classpath, every method here does nothing and getModuleInfo
 * returns an empty list.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
object RttManager {

    private const val tag = "Core_RttManager"
    /**
     * Written only by loadHandler; it stays null if the lookup or the cast fails.
     */
    private var triggerHandler: RttHandler? = null

    /**
     * Runs once, on first access to this object. The handler is never looked up again, so
     * hasModule stays fixed for the process.
     */
    init {
        loadHandler()
    }

    private fun loadHandler() {
        try {
            val rttHandlerClass = Class.forName("com.moengage.rtt.internal.RttHandleImpl")
            // newInstance needs an accessible no-argument constructor, and the cast needs the
            // class to implement RttHandler.
            triggerHandler = rttHandlerClass.newInstance() as RttHandler
        } catch (t: Throwable) {
            // Any failure is caught here and logged at INFO, so first access to the object never
            // throws.
            Logger.print(LogLevel.INFO) { "$tag loadHandler() : Rtt module not found" }
        }
    }

    fun hasModule(): Boolean {
        return triggerHandler != null
    }

    internal fun initialiseModule(context: Context) {
        // The elvis gives Unit when there is no handler, so the method returns Unit either way.
        return triggerHandler?.initialiseModule(context) ?: Unit
    }

    internal fun initialise(context: Context, sdkInstance: SdkInstance) {
        triggerHandler?.initialise(context, sdkInstance)
    }

    internal fun getModuleInfo(): List<ModuleInfo> {
        return triggerHandler?.getModuleInfo() ?: emptyList()
    }

    internal fun onAppOpen(context: Context, sdkInstance: SdkInstance) {
        triggerHandler?.onAppOpen(context, sdkInstance)
    }

    internal fun setupRttForBackgroundMode(context: Context, sdkInstance: SdkInstance) {
        triggerHandler?.setupRttForBackgroundMode(context, sdkInstance)
    }

    internal fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        triggerHandler?.onDatabaseMigration(context, unencryptedSdkInstance, encryptedSdkInstance, unencryptedDbAdapter, encryptedDbAdapter)
    }

    /**
     * Android lint checks that callers of this method are not on the main thread.
     */
    @WorkerThread
    internal fun clearData(context: Context, sdkInstance: SdkInstance) {
        triggerHandler?.clearData(context, sdkInstance)
    }
}
