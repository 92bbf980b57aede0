package com.moengage.core.internal.triggerevaluator

import android.content.Context
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Implemented by the trigger evaluator module and loaded by name in TriggerEvaluatorManager.
 */
internal interface TriggerEvaluatorHandler : BaseModuleHandler {

    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: DbAdapter,
        encryptedDbAdapter: DbAdapter
    )
}
