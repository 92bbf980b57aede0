/*
 * Helpers for partner integrations: one records a partner's anonymous id, and the other registers
 * app callbacks for an instance and syncs remote config when a partner integration is present.
 */
package com.moengage.core.internal.integrations

import android.app.Application
import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.coreRepository
import com.moengage.core.internal.utils.hasPartnerIntegration
import com.moengage.core.model.IntegrationPartner

private const val TAG =
    "Core_PartnerUtils"

/**
 * Stores the partner's anonymous id and tracks it as a user attribute.
 * @throws UnsupportedOperationException
 */
@Throws(UnsupportedOperationException::class)
internal fun trackAnonymousId(
    context: Context,
    sdkInstance: SdkInstance,
    anonymousId: String?,
) {
    // Returns without doing anything when no partner is configured or the id is null or blank.
    val partner = sdkInstance.initConfig.integrationPartner ?: return

    if (anonymousId.isNullOrBlank()) {
        return
    }

    // The id is stored in the repository before it is set as a user attribute for this instance.
    sdkInstance.coreRepository(context)
        .storePartnerIntegrationUniqueId(partner, anonymousId)

    // The when covers every IntegrationPartner value without an else, so a new partner will not
    // compile until it gets an attribute name here.
    val attributeName = when (partner) {
        IntegrationPartner.SEGMENT -> CoreConstants.USER_ATTRIBUTE_SEGMENT_ID
        IntegrationPartner.M_PARTICLE -> CoreConstants.USER_ATTRIBUTE_M_PARTICLE_ID
    }
    MoEAnalyticsHelper.setUserAttribute(
        context,
        attributeName,
        anonymousId,
        sdkInstance.instanceMeta.instanceId
    )
}

internal fun initializeForPartner(
    application: Application,
    sdkInstance: SdkInstance,
) {
    try {
        val coreController = CoreInstanceProvider.getControllerForInstance(sdkInstance)
        // Callbacks are registered for every instance; only the config sync below needs a partner
        // integration.
        coreController.registerApplicationCallbacks(application)
        if (!sdkInstance.hasPartnerIntegration) {
            return
        }
        CoreInstanceProvider.getControllerForInstance(sdkInstance).syncConfig(
            application.applicationContext,
            sdkInstance.remoteConfig.syncInterval,
        )
    } catch (throwable: Throwable) {
        // Failures go to the static Logger rather than the instance logger.
        Logger.print(LogLevel.ERROR, throwable) { "$TAG initialize() : " }
    }
}
