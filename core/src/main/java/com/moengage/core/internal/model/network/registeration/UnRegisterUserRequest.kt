package com.moengage.core.internal.model.network.registeration

import com.moengage.core.internal.model.network.BaseRequest

/**
 * @param baseRequest Base request object.
 * @param requestId Id of this request.
 * @param payload Payload object of the request.
 * @param data Data string sent with the request.
 */
internal data class UnRegisterUserRequest(
    val baseRequest: BaseRequest,
    val requestId: String,
    val payload: UnRegisterUserPayload,
    val data: String
) : BaseRequest(baseRequest)
