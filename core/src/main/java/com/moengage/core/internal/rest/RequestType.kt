package com.moengage.core.internal.rest

/**
 * Type of HTTP request
 */
enum class RequestType {
    /**
     * The constant's name is sent as the HTTP method, so each name must match the standard method
     * spelling.
     */
    GET, POST, PUT, DELETE
}
