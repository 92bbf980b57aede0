package com.moengage.core.internal.notifier.action

// constants for the Event notification data
/**
 * Event name extra.
 */
internal const val EVENT_EXTRA_EVENT_NAME = "eventName"

/**
 * Event attributes extra.
 */
internal const val EVENT_EXTRA_EVENT_ATTRIBUTES = "eventAttributes"

/**
 * Event attributes transformed for evaluation.
 */
internal const val EVENT_EXTRA_EVENT_ATTRIBUTES_TRANSFORMED = "eventAttributeTransformed"

/**
 * Value is the event's isInteractiveEvent Boolean.
 */
internal const val EVENT_EXTRA_EVENT_IS_INTERACTIVE = "isInteractive"

/**
 * Value is a JSONObject built from the event's dataPoint, not the raw value.
 */
internal const val EVENT_EXTRA_DATAPOINT = "datapoint"

// constants for the UA notification data
/**
 * UA name extra.
 */
internal const val EVENT_EXTRA_USER_ATTRIBUTE_NAME = "name"

/**
 * UA value extra
 * */
internal const val EVENT_EXTRA_USER_ATTRIBUTE_VALUE = "value"

/**
 * UA data type extra
 * */
internal const val EVENT_EXTRA_USER_ATTRIBUTE_DATATYPE = "datatype"
