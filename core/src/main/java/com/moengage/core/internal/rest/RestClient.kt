/*
 * Runs one Request through its interceptors and returns the resulting NetworkResponse. Any
 * Throwable thrown along the way is caught, logged only when the request allows logging, and
 * turned into a ResponseFailure with code -100 and an empty message.
 */
package com.moengage.core.internal.rest

import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.interceptor.InterceptorChainHandler

internal class RestClient(
    private val request: Request,
    private val sdkInstance: SdkInstance
) {

    /**
     * The path and request type in the tag let each log line be traced to its call.
     */
    private val tag: String = "Core_RestClient ${request.uri.encodedPath} ${request.requestType}"

    fun executeRequest(): NetworkResponse = execute()

    private fun execute(): NetworkResponse {
        try {
            // The same wrapped request both seeds the handler and starts the chain.
            val interceptorRequest = InterceptorRequest(request)
            return InterceptorChainHandler(
                interceptors = request.interceptors,
                interceptorRequest = interceptorRequest,
                sdkInstance = sdkInstance
            ).proceed(interceptorRequest).response
        } catch (t: Throwable) {
            if (request.shouldLogRequest) {
                sdkInstance.logger.log(LogLevel.ERROR, t) {
                    "$tag execute(): "
                }
            }
        }
        return ResponseFailure(-100, "")
    }
}
