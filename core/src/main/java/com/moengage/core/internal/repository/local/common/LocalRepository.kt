package com.moengage.core.internal.repository.local.common

import com.moengage.core.internal.model.ComplianceType
import com.moengage.core.internal.model.DevicePreferences
import com.moengage.core.internal.model.PushTokens
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.repository.local.analytics.AnalyticsLocalRepository
import com.moengage.core.internal.repository.local.configuration.ConfigurationLocalRepository
import com.moengage.core.internal.repository.local.debug.DebugDataLocalRepository
import com.moengage.core.internal.repository.local.device.DeviceLocalRepository
import com.moengage.core.internal.repository.local.user.UserLocalRepository
import com.moengage.core.internal.utils.JsonObjectBuilder

/**
 * One type that joins the analytics, configuration, debug, device and user stores, so a single
 * implementation serves all of them. It adds request building, query params and cleanup.
 */
internal interface LocalRepository :
    AnalyticsLocalRepository,
    ConfigurationLocalRepository,
    DebugDataLocalRepository,
    DeviceLocalRepository,
    UserLocalRepository {

    /**
     * Return the base request for network requests.
     */
    fun getBaseRequest(): BaseRequest

    /**
     * Clean up removes the expired data of MoEngage SDK.
     * Should be called from a background thread
     */
    fun removeExpiredData()

    /**
     * Clear data on logout
     */
    fun clearCachedData(complianceType: ComplianceType = ComplianceType.OTHER)

    /**
     * Unlike clearCachedData, this takes no ComplianceType, so its scope does not depend on one.
     */
    fun clearData()

    /**
     * Query params
     *
     * @return QueryParams
     */
    fun getQueryParam(
        devicePreferences: DevicePreferences,
        pushTokens: PushTokens,
        sdkInstance: SdkInstance
    ): JsonObjectBuilder

    /**
     * The query params with default values
     * Used for identify user APIs.
     */
    fun getDefaultQueryParam(): JsonObjectBuilder
}
