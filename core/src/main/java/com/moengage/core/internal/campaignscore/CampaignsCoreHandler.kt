/*
 * Declares what a campaigns module implements so that the core can pass it database migration,
 * initialization and incoming intents without a compile-time dependency on it.
 */
package com.moengage.core.internal.campaignscore

import android.content.Context
import com.moengage.core.internal.BaseModuleHandler
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.storage.database.DbAdapter

internal interface CampaignsCoreHandler : BaseModuleHandler {

    fun migrateDatabase(sdkInstance: SdkInstance, previousDbAdapter: DbAdapter, currentDbAdapter: DbAdapter)

    fun initialize(context: Context, sdkInstance: SdkInstance)

    fun handleIntent(context: Context, sdkInstance: SdkInstance, intentMetaData: IntentMetaData)
}
