@file:JvmName("CallServerInterceptorKt")

package com.moengage.core.internal.rest.interceptor

private const val ENCODING_CHARSET_UTF8: String = "UTF-8"

private const val CHARACTER_SET = "Accept-Charset"

private const val CONTENT_TYPE = "Content-type"

/**
 * These messages are compared as plain text, so changing them changes what matches.
 */
private const val BLOCKED_AUTHORITY_MESSAGE = "Connection reset"

private const val CONNECT_EXCEPTION_BLOCKED_AUTHORITY_MESSAGE = "Failed to connect"
