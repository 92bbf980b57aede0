package com.moengage.core.internal.rest

/**
 * Request passed along the interceptor chain, with the response once the server has answered.
 */
internal data class InterceptorRequest(
    val request: Request,
    val response: NetworkResponse? = null
)
