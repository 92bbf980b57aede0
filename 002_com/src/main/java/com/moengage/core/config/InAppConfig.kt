package com.moengage.core.config

/**
 * list of default activities for which In-App is switched off.
 */
private val defaultOptOutActivities = setOf(
    "com.moengage.pushbase.activities.PushTracker",
    "com.moengage.pushbase.activities.SnoozeTracker",
    "com.moengage.integrationverifier.internal.IntegrationVerificationActivity",
    "com.moengage.pushbase.internal.activity.PermissionActivity",
    "com.moengage.inapp.internal.activity.MoEInAppActivity",
    "com.moengage.sdk.debugger.MoEDebuggerActivity",
)
