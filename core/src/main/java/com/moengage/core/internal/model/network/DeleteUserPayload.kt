/*
 * Holds the identifiers and query parameters carried by a delete-user call.
 */
package com.moengage.core.internal.model.network

import org.json.JSONObject

internal data class DeleteUserPayload(
    internal val uniqueId: String,
    internal val requestId: String,
    internal val queryParams: JSONObject,
)
