/*
 * Groups device info, registration metadata and query parameters for registering a user.
 */
package com.moengage.core.internal.model.network

import com.moengage.core.internal.model.user.registration.RegistrationMeta
import org.json.JSONObject

internal data class RegisterUserPayload(
    val deviceInfo: JSONObject,
    val meta: RegistrationMeta,
    val queryParams: JSONObject
)
