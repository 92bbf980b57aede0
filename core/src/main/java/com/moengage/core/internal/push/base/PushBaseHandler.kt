/*
 * Declares the calls core makes into the push base module: setup, app open, notification
 * permission updates and requests, opening settings, clearing data and database migration.
 */
package com.moengage.core.internal.push.base

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Implemented by the push base module and loaded by name in PushManager.
 */
internal interface PushBaseHandler : BaseModuleHandler {

    fun initialise(context: Context, sdkInstance: SdkInstance)

    fun onAppOpen(context: Context)

    fun updateNotificationPermission(context: Context, sdkInstance: SdkInstance)

    fun requestPushPermission(context: Context, payload: Map<String, String>)

    fun navigateToSettings(context: Context)

    /**
     * Marked WorkerThread, so callers must run it off the main thread.
     */
    @WorkerThread
    fun clearData(context: Context, sdkInstance: SdkInstance)

    /**
     * Takes the unencrypted and the encrypted instance and adapter as matching pairs.
     */
    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )
}
