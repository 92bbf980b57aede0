/*
 * Sends the chain's request through authorities that the AuthorityHandler has not blocked, and
 * moves to another authority whenever a call ends in error code -1200. It changes only the
 * authority part of the request URI and keeps the rest of the request through copy. It relies on
 * the handler's blocked set: it reads that set before each call and adds to it after each -1200
 * failure. A success, or a failure with any other code, is returned as is.
 */
package com.moengage.core.internal.rest.interceptor

import com.moengage.core.internal.rest.AuthorityHandler
import com.moengage.core.internal.rest.InterceptorRequest
import com.moengage.core.internal.rest.InterceptorResponse
import com.moengage.core.internal.rest.REST_CLIENT_BASE_TAG
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.utils.switchAuthorityForUri

internal class AuthorityRetryInterceptor(private val authorityHandler: AuthorityHandler) : Interceptor {

    private val tag = "Core_${REST_CLIENT_BASE_TAG}AuthorityRetryInterceptor"

    override fun intercept(chain: Chain): InterceptorResponse {
        chain.debugLog(tag, "intercept(): ")
        // The loop runs only when the URI has an authority; a URI without one makes no call and
        // gets the chain's default failure at the end.
        var authority: String? = chain.interceptorRequest().request.uri.authority
        while (authority != null) {
            if (authorityHandler.isAuthorityBlocked(authority)) {
                chain.debugLog(tag, "intercept(): $authority is blocked")
                // This may become null when every authority is blocked; the request then goes out
                // unchanged below.
                authority = authorityHandler.getNonBlockedAuthority()
            }

            val interceptorRequest = if (authority == null) {
                chain.debugLog(tag, "intercept(): authority is null, proceeding with default request")
                chain.interceptorRequest()
            } else {
                chain.debugLog(tag, "intercept(): switching authority to $authority")
                InterceptorRequest(
                    request = chain.interceptorRequest().request.copy(
                        uri = chain.interceptorRequest().request.uri.switchAuthorityForUri(authority)
                    )
                )
            }
            val interceptorResponse = chain.proceed(interceptorRequest)
            // -1200 is the code CallServerInterceptor gives when the connection was reset or could
            // not connect. Example: A is blocked, so B is tried; B fails with -1200, is marked
            // blocked, and C is tried next; a success on C is returned.
            if (interceptorResponse.response is ResponseFailure && interceptorResponse.response.errorCode == -1200) {
                if (authority != null) {
                    authorityHandler.markAuthorityBlocked(authority)
                }
                val nextAuthority = authorityHandler.getNonBlockedAuthority()
                if (nextAuthority == null) {
                    chain.debugLog(tag, "intercept(): no other non blocked authority available")
                    return interceptorResponse
                }
                // authority is non-null here, so on this path the loop ends only through one of
                // the returns.
                authority = nextAuthority
            } else {
                return interceptorResponse
            }
        }
        return chain.proceedWithDefaultFailureResponse()
    }
}
