/*
 * Exception for UTF-8 encoding failures, an UnsupportedEncodingException carrying only a message.
 */
package com.moengage.core.internal.rest.exceptions

import java.io.UnsupportedEncodingException

internal class UTF8EncodingException(message: String): UnsupportedEncodingException(message)
