/*
 * Groups device info, SDK metadata and query parameters for adding a device.
 */
package com.moengage.core.internal.model.network

import com.moengage.core.internal.model.reports.SdkMeta
import org.json.JSONObject

internal class DeviceAddPayload(
    val deviceInfo: JSONObject,
    val sdkMeta: SdkMeta,
    val queryParams: JSONObject,
)
