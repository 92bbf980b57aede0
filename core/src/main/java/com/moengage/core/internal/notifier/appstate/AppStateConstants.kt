/*
 * Keys for activity and intent details inside an event's data. Cache trimming matches on the
 * activity-instance key.
 */
package com.moengage.core.internal.notifier.appstate

internal const val ACTIVITY_STATE_EXTRA_NAME = "activityName"
internal const val ACTIVITY_STATE_EXTRA_ACTIVITY_INSTANCE = "activityInstance"
internal const val ACTIVITY_STATE_EXTRA_INTENT_URI = "activityIntentUri"
internal const val ACTIVITY_STATE_EXTRA_INTENT_EXTRAS = "activityIntentExtras"
