/*
 * Adds the authorization headers to a request before passing it down the chain, and ends the
 * request early with a 401 failure when it must not be sent. The AuthorizationHandler decides both
 * whether any call may go out in this session and which token to attach. The headers are set
 * through a RequestBuilder made from the incoming request, and the built request is what proceeds.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.authorization.AuthorizationHandler
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.REST_CLIENT_BASE_TAG
import com.moengage.core.internal.rest.RequestBuilder
import com.moengage.core.internal.rest.ResponseFailure

internal class AuthorizationInterceptor(private val authorizationHandler: AuthorizationHandler) : Interceptor {

    private val tag = "Core_${REST_CLIENT_BASE_TAG}AuthorizationInterceptor"

    override fun intercept(chain: Chain): InterceptorResponse {
        chain.debugLog(tag, "intercept(): Will try to authorize request ")
        // This check runs for every request, even ones that need no authentication; a refusal
        // returns 401 without calling later interceptors.
        if (authorizationHandler.shouldProceedWithApiCall().not()) {
            chain.errorLog(tag, "intercept(): Device authorization failed in current session ")
            return InterceptorResponse(ResponseFailure(401, "Device authorization failed in current session"))
        }

        val originalRequest = chain.interceptorRequest()
        val builder = RequestBuilder(originalRequest.request)

        chain.debugLog(tag, "intercept(): authentication required? = ${originalRequest.request.shouldAuthenticateRequest}")
        if (originalRequest.request.shouldAuthenticateRequest) {
            // A missing token also ends the request with 401 rather than sending it without the
            // header.
            val authorizationToken = authorizationHandler.getToken() ?: return InterceptorResponse(
                ResponseFailure(401, "Authorization Token can't be null")
            )
            // The authorization value is the token type, a space, then the token;
            // AuthorizationRetryInterceptor strips that same prefix to recover the token.
            builder.addHeader(CoreConstants.HEADER_MOE_PAYLOAD_AUTH_VERSION, CoreConstants.NETWORK_AUTHORIZATION_VERSION)
                   .addHeader(CoreConstants.HEADER_MOE_PAYLOAD_AUTHORIZATION, "${CoreConstants.AUTHORIZATION_TOKEN_TYPE} $authorizationToken")
        }

        return chain.proceed(InterceptorRequest(builder.build()))
    }
}
