/*
 * Outcome of a delete-user call: success flag, message and status code.
 */
package com.moengage.core.internal.model.network

internal data class DeleteUserResponse(
    val isSuccess: Boolean,
    val message: String,
    val statusCode: Int
)
