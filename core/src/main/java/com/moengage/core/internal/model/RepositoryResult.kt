/*
 * Carries either a value of type T or a failure reason code, message and optional exception;
 * handle runs exactly one of its two callbacks, based on which subtype this is.
 */
package com.moengage.core.internal.model

import com.moengage.core.model.RequestFailureReasonCode

sealed class RepositoryResult<out T> {
    data class Success<out T>(val data: T) : RepositoryResult<T>()
    /**
     * Extends RepositoryResult<Nothing>, so one Failure fits any RepositoryResult<T>.
     */
    data class Failure(
        val requestFailureReasonCode: RequestFailureReasonCode,
        val message: String,
        val exception: Throwable? = null
    ) : RepositoryResult<Nothing>()

    inline fun handle(
        onSuccess: (T) -> Unit,
        onFailure: (RequestFailureReasonCode, String, Throwable?) -> Unit
    ) {
        when (this) {
            is Success -> onSuccess(this.data)
            is Failure -> onFailure(requestFailureReasonCode, message, exception)
        }
    }
}
