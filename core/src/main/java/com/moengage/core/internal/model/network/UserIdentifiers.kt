/*
 * Holds a unique id plus current and previous identity maps, which kotlinx.serialization reads and
 * writes under the keys named in SerialName.
 */
package com.moengage.core.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding still works when a key is missing from the input.
 */
@Serializable
internal data class UserIdentifiers(
    @SerialName("uid") val uniqueId: String? = null,
    @SerialName("user_identities") val userIdentity: Map<String, String>? = null,
    @SerialName("previous_identities") val previousUserIdentity: Map<String, String>? = null
)
