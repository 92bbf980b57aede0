package com.moengage.core.internal.notifier

import com.moengage.core.internal.collection.Data

/**
 * Payload handed to observers: [data] carries the values of the change, and [shouldHandleAsync]
 * tells whether the observer should handle it off the notifying thread.
 */
abstract class BaseData(
    val shouldHandleAsync: Boolean,
    val data: Data
)
