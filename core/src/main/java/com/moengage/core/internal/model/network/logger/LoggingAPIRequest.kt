/*
 * Holds the JSON key strings used by the logging request models.
 */
package com.moengage.core.internal.model.network.logger

internal const val REQUEST_ATTR_LOG_TYPE = "log_type"
internal const val REQUEST_ATTR_SENT_TIME = "sent_time"

internal const val REQUEST_ATTR_LAKE_FIELDS = "lake_fields"
internal const val REQUEST_ATTR_MESSAGE = "msg"
internal const val REQUEST_ATTR_OBJECT_DATA = "object_data"
/**
 * Unlike the snake_case keys above, this key is hyphenated.
 */
internal const val DEBUGGER_ATTR_SESSION_ID = "session-id"
