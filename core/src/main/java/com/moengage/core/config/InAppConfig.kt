package com.moengage.core.config

import com.moengage.core.internal.serializers.InAppConfigSerializer
import kotlinx.serialization.Serializable

/**
 * list of default activities for which In-App is switched off.
 */
private val defaultInAppOptOutActivities = setOf(
    "com.moengage.pushbase.activities.PushTracker",
    "com.moengage.pushbase.activities.SnoozeTracker",
    "com.moengage.integrationverifier.internal.IntegrationVerificationActivity",
    "com.moengage.pushbase.internal.activity.PermissionActivity",
    "com.moengage.inapp.internal.activity.MoEInAppActivity",
    "com.moengage.sdk.debugger.MoEDebuggerActivity",
)

/**
 * Configuration for in-app display.
 *
 * @property optOutActivities activities on which in-apps are not shown.
 * @property isShowInAppInNewActivityEnabled true to show in-apps in a new activity.
 */
@Serializable(with = InAppConfigSerializer::class)
class InAppConfig(
    val optOutActivities: Set<Class<*>>,
    val isShowInAppInNewActivityEnabled: Boolean
) {

    override fun toString(): String {
        return "(optOutActivities=$optOutActivities, " +
            "isShowInAppInNewActivityEnabled=$isShowInAppInNewActivityEnabled)"
    }

    companion object {
        @JvmStatic
        fun defaultConfig() = InAppConfig(
            INAPP_CONFIG_DEFAULT_INAPP_OPT_OUT_ACTIVITIES,
            INAPP_CONFIG_DEFAULT_ADDITIONAL_ACTIVITY_STATE
        )
    }
}
