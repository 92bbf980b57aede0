package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.rest.InterceptorResponse

/**
 * This will intercept the [Request]s which are being processed. The calculations like adding
 * headers to the Requests, encryption , decryption and similar types of functionalities of the
 * entire SDK will be taken care by these interceptors.
 */
internal interface Interceptor {

    /**
     * Call chain.proceed to continue, or return a response directly to stop the chain at this
     * interceptor.
     */
    fun intercept(chain: Chain): InterceptorResponse
}
