/*
 * Runs a list of interceptors in order; each link holds its position, the shared list, the request
 * it received and the SDK instance. proceed hands the request to the interceptor at the current
 * index, together with a copy advanced by one. That interceptor then calls proceed to reach the
 * next one. The response the last stage returns travels back through every link, so any
 * interceptor can end the chain early by returning without calling proceed.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.ResponseFailure

/**
 * This class holds the logic for Performing Interceptor Chain when sending [Request] in
 * implementation of the entire SDK.
 */
internal class InterceptorChainHandler(
    private val interceptorIndex: Int = 0,
    private val interceptors: List<Interceptor>,
    private val interceptorRequest: InterceptorRequest,
    override val sdkInstance: SdkInstance
) : Chain {

    internal fun copy(
        interceptorIndex: Int = this.interceptorIndex,
        interceptorRequest: InterceptorRequest = this.interceptorRequest,
    ) = InterceptorChainHandler(
        interceptorIndex = interceptorIndex,
        interceptors = interceptors,
        interceptorRequest = interceptorRequest,
        sdkInstance = sdkInstance
    )

    override fun interceptorRequest(): InterceptorRequest {
        return interceptorRequest
    }

    override fun proceed(request: InterceptorRequest): InterceptorResponse {
        // Past the last interceptor, the response already attached to the request is returned.
        // With two interceptors, index 2 reaches this point, and a missing response becomes
        // failure -100.
        if (interceptorIndex >= interceptors.size) {
            val response = request.response ?: ResponseFailure(
                errorCode = -100,
                errorMessage = ""
            )
            return InterceptorResponse(response)
        }
        return interceptors[interceptorIndex].intercept(
            copy(
                interceptorIndex = interceptorIndex + 1,
                interceptorRequest = request
            )
        )
    }

    override fun debugLog(tag: String, log: String) {
        // Logging only happens when the request's shouldLogRequest flag is set, and each line
        // starts with the path and request type.
        if (interceptorRequest.request.shouldLogRequest) {
            sdkInstance.logger.log(LogLevel.DEBUG) { "$tag ${interceptorRequest.request.uri.encodedPath}" +
                    " ${interceptorRequest.request.requestType} $log"}
        }
    }

    override fun errorLog(tag: String, log: String, t: Throwable?) {
        if (interceptorRequest.request.shouldLogRequest) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag ${interceptorRequest.request.uri.encodedPath}" +
                    " ${interceptorRequest.request.requestType} $log" }
        }
    }

    override fun proceedWithDefaultFailureResponse(): InterceptorResponse {
        return InterceptorResponse(ResponseFailure(errorCode = -100, errorMessage = ""))
    }
}
