/*
 * Declares an empty internal interface with no members in this package.
 */
package com.moengage.core.internal.rest.interceptor

internal interface InterceptorRequestHandler {
}
