/*
 * Sends the request first and, only if the answer is a 401 failure, asks the AuthorizationHandler
 * for a new token and sends the request once more with it. The token that was sent is read back
 * from the request's authorization header and passed to the handler in that call. Any other result
 * is returned unchanged. A 401 for which the handler gives back no token is also returned
 * unchanged.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.authorization.AuthorizationHandler
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.REST_CLIENT_BASE_TAG
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.ResponseFailure

internal class AuthorizationRetryInterceptor(private val authorizationHandler: AuthorizationHandler) : Interceptor {

    private val tag = "Core_${REST_CLIENT_BASE_TAG}AuthorizationRetryInterceptor"

    override fun intercept(chain: Chain): InterceptorResponse {
        chain.debugLog(tag, "intercept(): Will Retry to authorize request if required ")
        val originalRequest = chain.interceptorRequest()
        val interceptorResponse = chain.proceed(originalRequest)
        // This is null when the request carried no authorization header; if the header lacks the
        // token-type prefix, removePrefix leaves the value whole.
        val requestAuthorizationToken = originalRequest.request.headers[CoreConstants.HEADER_MOE_PAYLOAD_AUTHORIZATION]?.removePrefix("${CoreConstants.AUTHORIZATION_TOKEN_TYPE} ")
        val response = interceptorResponse.response
        if (response is ResponseFailure && response.errorCode == 401) {
            // Try to authorize device if request fails
            chain.debugLog(tag, "intercept(): API Unauthorised response, try to authorize device")
            val authorizationToken =
                authorizationHandler.authorizeDeviceIfRequired(requestAuthorizationToken) ?: return InterceptorResponse(
                    response
                )

            // Only the authorization header is replaced; the retried request keeps the rest of the
            // original and carries the failed response with it. Each intercept call retries at
            // most once here.
            val builder = RequestBuilder(originalRequest.request)
                .addHeader(CoreConstants.HEADER_MOE_PAYLOAD_AUTHORIZATION, "${CoreConstants.AUTHORIZATION_TOKEN_TYPE} $authorizationToken")

            return chain.proceed(InterceptorRequest(builder.build(), interceptorResponse.response))
        }
        return InterceptorResponse(interceptorResponse.response)
    }
}
