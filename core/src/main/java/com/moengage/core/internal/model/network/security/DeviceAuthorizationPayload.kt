/*
 * Holds one string that kotlinx.serialization reads and writes under the key "data".
 */
package com.moengage.core.internal.model.network.security

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceAuthorizationPayload(
    @SerialName("data")
    val data: String,
)
