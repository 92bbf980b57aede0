/*
 * Outcome of device authorization: success flag, response code and a nullable token.
 */
package com.moengage.core.internal.model.network

internal data class DeviceAuthorizationResponse(
    val isSuccess: Boolean,
    val token: String?,
    val responseCode: Int
)
