/*
 * Carries the metadata attached to one report batch, such as device preferences, integrations and
 * a batch number; batchId and requestTime are vars and can be reassigned after construction.
 */
package com.moengage.core.internal.model.reports

import com.moengage.core.internal.model.DevicePreferences
import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.internal.model.analytics.UserSession

internal class ReportBatchMeta(
    val preferences: DevicePreferences?,
    var batchId: String?,
    var requestTime: String?,
    val userSession: UserSession?,
    val isDeviceAddPending: Boolean,
    val integrations: List<IntegrationMeta>,
    val batchNumber: Long
) {
    /**
     * Secondary constructor for callers without session data: it sets userSession to null and
     * isDeviceAddPending to false.
     */
    constructor(
        preferences: DevicePreferences?,
        batchId: String?,
        requestTime: String?,
        integrations: List<IntegrationMeta>,
        batchNumber: Long
    ) : this(
        preferences = preferences,
        batchId = batchId,
        requestTime = requestTime,
        integrations = integrations,
        batchNumber = batchNumber,
        userSession = null,
        isDeviceAddPending = false
    )
}
