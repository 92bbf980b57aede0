/*
 * Exception for an invalid request; an IllegalStateException carrying only a message.
 */
package com.moengage.core.internal.rest.exceptions

internal class InvalidRequestException(exception: String) : IllegalStateException(exception)
