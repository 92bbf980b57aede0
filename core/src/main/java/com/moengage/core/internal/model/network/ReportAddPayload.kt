/*
 * Holds one batch's data JSON together with its query parameters.
 */
package com.moengage.core.internal.model.network

import org.json.JSONObject

internal data class ReportAddPayload(val batchData: JSONObject, val queryParams: JSONObject)
