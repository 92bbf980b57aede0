package com.moengage.core.internal.exception

/**
 * Thrown when network requests are disabled for an SDK instance.
 */
internal class NetworkRequestDisabledException(message: String) : Exception(message)
