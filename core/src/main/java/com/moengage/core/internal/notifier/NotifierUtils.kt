package com.moengage.core.internal.notifier

import android.app.Activity
import android.content.Intent
import com.moengage.core.internal.collection.Data
import com.moengage.core.internal.collection.buildDataMap

/**
 * The URI and extras keys are omitted when the intent, data or extras are null.
 */
internal fun getActivityStateData(activity: Activity): Data = buildDataMap {
    activity.intent?.data?.let {
        put("activityIntentUri", it)
    }

    activity.intent?.extras?.let {
        put("activityIntentExtras", it)
    }

    put("activityName", activity::class.java.name)
    // Holds a reference to the activity itself.
    put("activityInstance", activity)
}

/**
 * Either key is omitted when that part of the intent is null.
 */
internal fun getOnNewIntentStateData(intent: Intent): Data = buildDataMap {
    intent.data?.let {
        put("activityIntentUri", it)
    }

    intent.extras?.let {
        put("activityIntentExtras", it)
    }
}
