/*
 * Bundles remote logs for sending, with an optional session id that defaults to null.
 */
package com.moengage.core.internal.model.network

import com.moengage.core.internal.model.logging.RemoteLog

internal class LogRequest(
    val request: BaseRequest,
    val remoteLogs: List<RemoteLog>,
    val sessionId: String? = null,
) : BaseRequest(request)
