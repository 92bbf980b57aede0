/*
 * Shared string values for the REST client: the default JSON content type, URI schemes, a body
 * key, the log tag prefix, and header names and values for gzip encoding and for closing
 * connections.
 */
package com.moengage.core.internal.rest

internal const val DEFAULT_CONTENT_TYPE = "application/json"
internal const val SCHEME_HTTPS = "https"
internal const val SCHEME_HTTP = "http"
internal const val ENCODED_BODY_KEY = "data"
internal const val REST_CLIENT_BASE_TAG = "RestClient_"

// Encoding Constants
internal const val HEADER_ACCEPT_ENCODING = "Accept-Encoding"
internal const val HEADER_CONTENT_ENCODING = "Content-Encoding"
internal const val GZIP_ENCODING = "gzip"

// Close Connection
internal const val HEADER_CONNECTION = "Connection"
internal const val CONNECTION_CACHE_VALUE_CLOSED = "close"
