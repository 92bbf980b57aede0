/*
 * Wraps a delete-user payload and passes the given base request to BaseRequest's constructor.
 */
package com.moengage.core.internal.model.network

internal class DeleteUserRequest(
    val baseRequest: BaseRequest,
    val payload: DeleteUserPayload,
) : BaseRequest(baseRequest)
