/*
 * Builds a device add request from an existing BaseRequest, adding a request id and payload.
 */
package com.moengage.core.internal.model.network.data

import com.moengage.core.internal.model.network.BaseRequest

internal class DeviceAddRequest(
    baseRequest: BaseRequest,
    val requestId: String,
    val payload: DeviceDataPayload,
) : BaseRequest(baseRequest)
