/*
 * Forwards each cards call from the core to a CardHandler that createInstance builds from a class
 * name when this object is first used. When that yields null, every call does nothing and
 * getModuleInfo returns an empty list. All methods share this single handler.
 */
package com.moengage.core.internal.cards

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.utils.createInstance

/**
 * Core-side gateway to the optional cards module. When the module is absent, every call does
 * nothing.
 */
internal object CardManager {

    /**
     * Resolved once, when the object is initialised, and never retried, so a null here stays null
     * for the life of the process.
     */
    private val handler: CardHandler? = createInstance("com.moengage.cards.core.internal.CardHandlerImpl")

    internal fun initialise(context: Context, sdkInstance: SdkInstance) {
        handler?.initialise(context, sdkInstance)
    }

    internal fun syncCampaignsIfRequired(context: Context, sdkInstance: SdkInstance) {
        handler?.syncCampaignsIfRequired(context, sdkInstance)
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
     * An empty list means the handler is absent, which lets callers check whether the module is
     * present with isNotEmpty.
     */
    internal fun getModuleInfo(): List<ModuleInfo> = handler?.getModuleInfo() ?: emptyList()
}
