/*
 * Adds compression headers to the request and passes it on. It always asks for gzip responses, but
 * declares a gzip-encoded body only when the remote network config enables gzip. Only headers
 * change here.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.rest.GZIP_ENCODING
import com.moengage.core.internal.rest.HEADER_ACCEPT_ENCODING
import com.moengage.core.internal.rest.HEADER_CONTENT_ENCODING
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.RequestBuilder

/**
 * This helps accepting and/or sending GZIP requests and response data from the server.
 */
internal class GzipInterceptor : Interceptor {

    private val tag = "Core_RestClient_GzipInterceptor"

    override fun intercept(chain: Chain): InterceptorResponse {
        chain.debugLog(tag, "intercept(): Adding Gzip Headers to the Request")
        val builder = RequestBuilder(chain.interceptorRequest().request)
        builder.addHeader(HEADER_ACCEPT_ENCODING, GZIP_ENCODING)
        // Content-Encoding follows isGzipEnabled, so turning that flag off marks requests as
        // uncompressed while gzip responses are still accepted.
        if (chain.sdkInstance.remoteConfig.networkConfig.isGzipEnabled) {
            builder.addHeader(HEADER_CONTENT_ENCODING, GZIP_ENCODING)
        }
        return chain.proceed(InterceptorRequest(builder.build()))
    }
}
