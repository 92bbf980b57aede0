/*
 * Routes calls from the core to an inbox handler that is found by reflection when the object is
 * first initialised, so the core builds and runs without the inbox module. Each call goes through
 * the nullable handler: when the class is absent or cannot be created, migration and clear
 * requests do nothing and module info comes back empty.
 */
package com.moengage.core.internal.inbox

import android.content.Context
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

internal object InboxManager {

    private val tag = "Core_" + InboxManager::class.java.simpleName
    private var handler: InboxHandler? = null

    /**
     * Runs once, on the first access to the object, so the lookup and any failure log happen a
     * single time per process.
     */
    init {
        loadInboxHandler()
    }

    private fun loadInboxHandler() {
        try {
            val handlerClass = Class.forName("com.moengage.inbox.core.internal.InboxHandlerImpl")
            // The implementation needs a no-argument constructor; a failed cast throws before the
            // assignment, which leaves handler null.
            handler = handlerClass.newInstance() as InboxHandler
        } catch (t: Throwable) {
            Logger.print { "$tag loadInAppHandler() : Inbox Module not present " }
        }
    }

    /**
     * Called during database migration
     */
    internal fun onDatabaseMigration(
        context: Context, unencryptedSdkInstance: SdkInstance,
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
     * Called when clearing configurations related to module.
     */
    internal fun clearData(context: Context, sdkInstance: SdkInstance) {
        handler?.clearData(context, sdkInstance)
    }

    internal fun getModuleInfo(): List<ModuleInfo> {
        // An empty list means the inbox module is absent.
        return handler?.getModuleInfo() ?: emptyList()
    }
}
