/*
 * Forwards core lifecycle calls to a campaigns handler that is found by reflection, so the core
 * runs whether or not that module is in the app. The handler is resolved once, on the first use of
 * any forwarding method, and is cached even when it is null. Each method logs its call and then
 * does nothing if no handler was found.
 */
package com.moengage.core.internal.campaignscore

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.storage.database.DbAdapter

internal object CampaignsCoreManager {
    internal fun getModuleInfo(): List<ModuleInfo> {
        // With no handler this returns an empty list rather than failing.
        return handler?.getModuleInfo() ?: emptyList()
    }

    internal fun migrateDatabase(
        sdkInstance: SdkInstance,
        previousDbAdapter: DbAdapter,
        currentDbAdapter: DbAdapter,
    ) {
        sdkInstance.logger.log { "$TAG migrateDatabase() : " }
        handler?.migrateDatabase(sdkInstance, previousDbAdapter, currentDbAdapter)
    }

    internal fun initialize(context: Context, sdkInstance: SdkInstance) {
        sdkInstance.logger.log { "$TAG initialize() : " }
        handler?.initialize(context, sdkInstance)
    }

    internal fun handleIntent(context: Context, sdkInstance: SdkInstance, intentMetaData: IntentMetaData) {
        sdkInstance.logger.log { "$TAG handleIntent() : " }
        handler?.handleIntent(context, sdkInstance, intentMetaData)
    }

    // Loaded reflectively; null when the campaigns core module is not part of the app.
    private val handler: CampaignsCoreHandler? by lazy {
        // A missing class or a failed newInstance call becomes null here, and the failure is
        // logged. Because lazy is synchronized by default, this lookup runs at most once even if
        // several threads call in at the same time.
        runCatching {
            // newInstance needs an accessible no-argument constructor on the implementation class.
            val handlerClass = Class.forName("com.moengage.campaigns.core.internal.CampaignsCoreHandlerImpl")
            (handlerClass?.newInstance() as? CampaignsCoreHandler)
        }.onFailure {
            // This is logged at INFO level, since an app may leave the module out. A loaded class
            // of the wrong type also yields null, through the safe cast, but that case is not
            // logged.
            Logger.print(LogLevel.INFO) { "$TAG loadHandler() : CampaignsCore module not found" }
        }.getOrNull()

    }

    private const val TAG = "Core_CampaignsCoreManager"
}
