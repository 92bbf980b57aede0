/*
 * Loads an optional trigger evaluator implementation by reflection and passes database migration
 * and module info requests on to it. If the class cannot be loaded, the handler stays null,
 * migration does nothing and module info is an empty list.
 */
package com.moengage.core.internal.triggerevaluator

import android.content.Context
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Manager class for trigger events-related business logic.
 */
internal object TriggerEvaluatorManager {

    private const val tag = "Core_TriggerEvaluatorManager"

    /**
     * Any Throwable here gives null instead of crashing the caller. That covers a missing class, a
     * failed cast or a constructor that throws.
     */
    private val triggerHandlerInitializer: () -> TriggerEvaluatorHandler? = {
        try {
            val className =
                "com.moengage.evaluator.internal.trigger.TriggerEvaluatorHandlerImpl"
            Class.forName(className).newInstance() as TriggerEvaluatorHandler
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * The lazy delegate runs the initializer once, on first access, and caches the result. A null
     * result is cached too, so loading is never retried.
     */
    private val triggerHandler: TriggerEvaluatorHandler? by lazy(triggerHandlerInitializer)

    internal fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    ) {
        encryptedSdkInstance.logger.log(
            message = { "$tag onDatabaseMigration(): Database migration" }
        )
        triggerHandler?.onDatabaseMigration(
            context,
            unencryptedSdkInstance,
            encryptedSdkInstance,
            unencryptedDbAdapter,
            encryptedDbAdapter
        )
    }

    internal fun getModuleInfo(): List<ModuleInfo> {
        // Returns an empty list when no handler could be loaded.
        return triggerHandler?.getModuleInfo() ?: emptyList()
    }
}
