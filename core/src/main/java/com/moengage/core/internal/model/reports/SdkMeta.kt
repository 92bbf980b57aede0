package com.moengage.core.internal.model.reports

import com.moengage.core.internal.model.DevicePreferences
import com.moengage.core.internal.model.IntegrationMeta

/**
 * @suppress
 */
internal class SdkMeta(
    internal val batchId: String,
    internal val requestTime: String,
    internal val devicePreferences: DevicePreferences,
    internal val integrations: List<IntegrationMeta>
)
