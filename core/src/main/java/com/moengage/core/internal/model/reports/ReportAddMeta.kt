package com.moengage.core.internal.model.reports

/**
 * @suppress
 */
internal data class ReportAddMeta(
    val shouldCloseConnectionAfterRequest: Boolean,
    val shouldAuthenticateRequest: Boolean
)
