package com.moengage.core.internal.data

/**
 * Private to this file, so other files cannot reuse these keys.
 */
private const val ATTR_TIMESTAMP = "timestamp"
private const val ATTR_LOCATION = "location"
private const val NON_INTERACTIVE_EVENT_ATTRIBUTE = "moe_non_interactive"
