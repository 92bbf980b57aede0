/*
 * Describes what each interceptor is handed: the current request and SDK instance, log helpers,
 * and proceed, which passes a request to the next stage and returns the response that comes back.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse

/**
 *  Interceptor chain for network request(s)
 */
internal interface Chain {

    /**
     * Returns the instance of the invoked sdk
     */
    val sdkInstance: SdkInstance

    fun interceptorRequest(): InterceptorRequest

    fun proceed(request: InterceptorRequest): InterceptorResponse

    fun debugLog(tag: String, log: String)

    fun errorLog(tag: String, log: String, t: Throwable? = null)

    fun proceedWithDefaultFailureResponse(): InterceptorResponse
}
