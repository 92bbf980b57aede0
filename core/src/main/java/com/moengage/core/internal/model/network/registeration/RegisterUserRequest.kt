package com.moengage.core.internal.model.network.registeration

import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.model.network.data.DeviceDataPayload

/**
 * @param baseRequest Base request object.
 * @param requestId Id of this request.
 * @param payload Payload object of the request.
 * @param data Data string sent with the request.
 */
internal data class RegisterUserRequest(
    val baseRequest: BaseRequest,
    val requestId: String,
    val payload: DeviceDataPayload,
    val data: String
) : BaseRequest(baseRequest)
