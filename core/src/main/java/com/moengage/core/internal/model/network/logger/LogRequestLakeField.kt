/*
 * Defines the serializable lake fields for a log entry, with the message sent under "msg" and
 * optional structured data under "object_data".
 */
package com.moengage.core.internal.model.network.logger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class LogRequestLakeField(
    @SerialName(REQUEST_ATTR_MESSAGE)
    val message: String,
    @SerialName(REQUEST_ATTR_OBJECT_DATA)
    val logData: List<Map<String, JsonElement>>? = null,
    val trace: String? = null
)
