/*
 * Builds Data maps describing an activity or a newly delivered intent; both functions share the
 * URI and extras keys.
 */
package com.moengage.core.internal.notifier

import android.app.Activity
import android.content.Intent
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.collection.buildDataMap
import com.moengage.core.internal.notifier.appstate.ACTIVITY_STATE_EXTRA_ACTIVITY_INSTANCE
import com.moengage.core.internal.notifier.appstate.ACTIVITY_STATE_EXTRA_INTENT_EXTRAS
import com.moengage.core.internal.notifier.appstate.ACTIVITY_STATE_EXTRA_INTENT_URI
import com.moengage.core.internal.notifier.appstate.ACTIVITY_STATE_EXTRA_NAME

internal fun getActivityStateData(activity: Activity): Data = buildDataMap {
    // Safe calls skip the URI or extras when the intent or value is null, so those keys may be
    // absent.
    activity.intent?.data?.let {
        put(ACTIVITY_STATE_EXTRA_INTENT_URI, it)
    }

    activity.intent?.extras?.let {
        put(ACTIVITY_STATE_EXTRA_INTENT_EXTRAS, it)
    }

    put(ACTIVITY_STATE_EXTRA_NAME, activity::class.java.name)
    put(ACTIVITY_STATE_EXTRA_ACTIVITY_INSTANCE, activity)
}

/**
 * Adds no name or instance, so the map is empty when the intent has neither data nor extras.
 */
internal fun getOnNewIntentStateData(intent: Intent): Data = buildDataMap {
    intent.data?.let {
        put(ACTIVITY_STATE_EXTRA_INTENT_URI, it)
    }

    intent.extras?.let {
        put(ACTIVITY_STATE_EXTRA_INTENT_EXTRAS, it)
    }
}
