/*
 * Serializes an unregister-user request body into JSON with meta and query_params keys.
 */
package com.moengage.core.internal.model.network.registeration

import com.moengage.core.internal.model.network.data.DeviceMeta
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * JSON keys come from SerialName, not the property names.
 */
@Serializable
internal data class UnRegisterUserPayload(
    @SerialName("meta")
    val meta: DeviceMeta,
    @SerialName("query_params")
    val queryParams: JsonObject
)
