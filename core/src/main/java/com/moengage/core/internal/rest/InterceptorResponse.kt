package com.moengage.core.internal.rest

/**
 * Response returned through the interceptor chain.
 */
internal data class InterceptorResponse(val response: NetworkResponse)
