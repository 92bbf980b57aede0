package com.moengage.core.internal.model.network

import com.moengage.core.internal.model.reports.ReportAddMeta

/**
 * Report add request; the connection caching flag comes from [reportAddMeta].
 */
internal class ReportAddRequest(
    baseRequest: BaseRequest,
    val requestId: String,
    val reportAddPayload: ReportAddPayload,
    val reportAddMeta: ReportAddMeta,
    val shouldSendRequestToTestServer: Boolean
) : BaseRequest(baseRequest, reportAddMeta.shouldCloseConnectionAfterRequest)
