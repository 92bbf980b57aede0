package com.moengage.core.internal.exception

/**
 * Thrown when an operation needs the security module and it is not integrated.
 */
internal class SecurityModuleMissingException(message: String) : Exception(message)
