package com.moengage.core.internal.model.network

/**
 * Result of a report add call; the error fields are set only for a failure.
 */
internal data class ReportAddResponse(
    val isSuccess: Boolean,
    val errorCode: Int = -1,
    val errorMessage: String = ""
)
