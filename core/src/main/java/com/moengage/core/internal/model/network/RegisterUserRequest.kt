/*
 * Data class that wraps a registration payload with a request id and a string data field.
 */
package com.moengage.core.internal.model.network

internal data class RegisterUserRequest(
    val baseRequest: BaseRequest,
    val requestId: String,
    val payload: RegisterUserPayload,
    val data: String
) : BaseRequest(baseRequest)
