/*
 * Declares the hooks a module implements to take part in the SDK lifecycle, most of them called
 * once per SdkInstance, for setup, app open, clearing data, background mode and moving data
 * between unencrypted and encrypted databases.
 */
package com.moengage.core.internal.rtt

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

interface RttHandler : BaseModuleHandler {

    fun initialise(context: Context, sdkInstance: SdkInstance)

    /**
     * Unlike initialise, this takes no SdkInstance, so it is not tied to a single instance.
     */
    fun initialiseModule(context: Context)

    fun onAppOpen(context: Context, sdkInstance: SdkInstance)

    /**
     * The annotation marks this as worker-thread only, so callers must not run it on the main
     * thread.
     */
    @WorkerThread
    fun clearData(context: Context, sdkInstance: SdkInstance)

    fun setupRttForBackgroundMode(context: Context, sdkInstance: SdkInstance)

    /**
     * Receives both instances with their adapters, one pair for each storage kind.
     */
    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )
}
