package com.moengage.core.internal.inbox

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Interface for allowing the Inbox module to override certain methods of the Core module
 *
 */
internal interface InboxHandler : BaseModuleHandler {

    /**
     * Method to clear all data belonging to message inbox. When the environment switches data should
     * not exist across environments. To prevent this data from previous environment needs to be deleted.
     */
    @WorkerThread
    fun clearData(context: Context, sdkInstance: SdkInstance)

    /**
     * Method used to allow migrating certain resources during database migration.
     */
    fun onDatabaseMigration(
        context: Context, unencryptedSdkInstance: SdkInstance, encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter, encryptedDbAdapter: DbAdapter
    )
}
