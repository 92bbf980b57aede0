/*
 * Contract that the core calls through CardManager to initialise the cards module, run its syncs
 * and resets, clear its data and migrate its data for an SDK instance.
 */
package com.moengage.core.internal.cards

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Implemented by the cards module and loaded by name in CardManager.
 */
internal interface CardHandler : BaseModuleHandler {

    fun initialise(context: Context, sdkInstance: SdkInstance)

    fun syncCampaignsIfRequired(context: Context, sdkInstance: SdkInstance)

    fun syncData(context: Context, sdkInstance: SdkInstance)

    fun syncAndResetData(context: Context, sdkInstance: SdkInstance)

    @WorkerThread
    fun clearData(context: Context, sdkInstance: SdkInstance)

    /**
     * Receives the unencrypted and encrypted instances and database adapters together, so the
     * module can work with its data in both databases in one call.
     */
    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )
}
