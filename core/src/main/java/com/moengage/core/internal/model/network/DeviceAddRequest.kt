/*
 * Carries a device-add payload and request id, and passes baseRequest to the parent constructor.
 */
package com.moengage.core.internal.model.network

internal class DeviceAddRequest(
    val baseRequest: BaseRequest,
    val requestId: String,
    val payload: DeviceAddPayload,
) : BaseRequest(baseRequest)
