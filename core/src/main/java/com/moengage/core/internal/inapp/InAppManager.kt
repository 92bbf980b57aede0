/*
 * Passes each core call on to the in-app module's handler, which is looked up by class name once,
 * when the object is first used. Without that handler, every call returns at once.
 */
package com.moengage.core.internal.inapp

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.utils.createInstance

/**
 * Core-side gateway to the optional in-app module. When the module is absent, every call does
 * nothing.
 */
internal object InAppManager {

    /**
     * Null when createInstance yields no instance for this class name; because the lookup runs
     * only once, every later call uses the same result.
     */
    private val handler: InAppHandler? = createInstance("com.moengage.inapp.internal.InAppHandlerImpl")

    internal fun initialise(context: Context, sdkInstance: SdkInstance) {
        handler?.initialise(context, sdkInstance)
    }

    internal fun syncData(context: Context, sdkInstance: SdkInstance) {
        handler?.syncData(context, sdkInstance)
    }

    internal fun syncAndResetData(context: Context, sdkInstance: SdkInstance) {
        handler?.syncAndResetData(context, sdkInstance)
    }

    @WorkerThread
    internal fun clearData(context: Context, sdkInstance: SdkInstance) {
        handler?.clearData(context, sdkInstance)
    }

    internal fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        handler?.onDatabaseMigration(
            context, unencryptedSdkInstance, encryptedSdkInstance,
            unencryptedDbAdapter, encryptedDbAdapter
        )
    }

    /**
     * Returns an empty list when the module is absent, so callers can gather module info without a
     * null check.
     */
    internal fun getModuleInfo(): List<ModuleInfo> = handler?.getModuleInfo() ?: emptyList()
}
