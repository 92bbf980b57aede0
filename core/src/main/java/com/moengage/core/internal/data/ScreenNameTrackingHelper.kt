/*
 * Reads the names of the app's own declared activities from the package manager and sends a
 * non-interactive activity-start event for some of them. trackScreenNames drives the flow:
 * getActivities supplies the names, and getWhiteListedScreenNames narrows them only when package
 * filtering is on. trackActivityIfRequired then skips names in the stored sent set and names that
 * CoreEvaluator rejects against the opted-out activities. Afterwards the full candidate set is
 * handed to storeSentScreenNames.
 */
package com.moengage.core.internal.data

import android.content.Context
import android.content.pm.PackageManager
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.ScreenNameTrackingConfig
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.getPackageInfoCompat

internal class ScreenNameTrackingHelper(private val sdkInstance: SdkInstance) {
    private val tag = "Core_ScreenNameTrackingHelper"

    internal fun trackScreenNames(context: Context) {
        val screenNameTrackingConfig: ScreenNameTrackingConfig =
            sdkInstance.initConfig.trackingOptOut.screenNameTrackingConfig
        sdkInstance.logger.log {
            "$tag trackScreenNames() : Tracking Screen Names "
        }
        val activitiesToTrack: Set<String> = if (screenNameTrackingConfig.isPackageFilteringEnabled) {
            getWhiteListedScreenNames(
                whiteListedPackages = screenNameTrackingConfig.whitelistedPackages,
                activities = getActivities(context)
            )
        } else {
            getActivities(context).toSet()
        }
        // A null stored set counts as empty, so on a first run every candidate is checked.
        val alreadySentScreenNames =
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getSentScreenNames()
                ?: emptySet()
        for (activity in activitiesToTrack) {
            trackActivityIfRequired(activity, context, alreadySentScreenNames)
        }
        // This runs after the loop and stores every candidate, including names skipped because
        // they were already sent or opted out.
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .storeSentScreenNames(activitiesToTrack)
    }

    private fun getActivities(context: Context): List<String> {
        return try {
            // Reads package info through a context created for the app's own package name.
            val packageManager = context.createPackageContext(context.packageName, 0).packageManager
            val activities =
                packageManager.getPackageInfoCompat(context.packageName, PackageManager.GET_ACTIVITIES)
                    .activities

            // Package info can have a null activities array, which becomes an empty list. Any
            // thrown error also returns an empty list, so nothing is tracked or stored for that
            // run.
            return activities?.map { it.name } ?: emptyList()
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) {
                "getActivities() : Exception while getting package names."
            }
            return emptyList()
        }
    }

    internal fun getWhiteListedScreenNames(
        whiteListedPackages: Set<String>,
        activities: List<String>
    ): Set<String> {
        sdkInstance.logger.log {
            "$tag getWhiteListedScreenNames(): Filtering Screen Names"
        }
        val screenNames = mutableSetOf<String>()
        // With filtering on, an empty whitelist means no names are tracked, not all of them.
        if (whiteListedPackages.isEmpty()) {
            sdkInstance.logger.log {
                "$tag getWhiteListedScreenNames(): No Screen names will be tracked."
            }
            return screenNames
        }

        for (activityName in activities) {
            // Matching is a plain string prefix test on the fully qualified name. For example, the
            // entry "com.shop" accepts "com.shop.ui.HomeActivity".
            val didMatch = whiteListedPackages.any { packageName ->
                activityName.startsWith(packageName)
            }
            if (didMatch) {
                screenNames.add(activityName)
            }
        }

        return screenNames
    }

    private fun trackActivityIfRequired(
        activity: String,
        context: Context,
        alreadySentScreenNames: Set<String>
    ) {
        // if activity name already present in alreadySentScreenNames then don't track again.
        if (alreadySentScreenNames.contains(activity).not()) {
            // Each name that has not been sent before gets a new evaluator instance.
            val coreEvaluator = CoreEvaluator()
            if (coreEvaluator.shouldTrackScreenName(
                    activity,
                    sdkInstance.initConfig.trackingOptOut.optedOutActivities
                )
            ) {
                val properties = Properties()
                properties.addAttribute(CoreConstants.EVENT_ACTIVITY_NAME, activity)
                properties.setNonInteractive()
                // The event is recorded under this SDK instance's id, so other instances do not
                // receive it.
                MoEAnalyticsHelper.trackEvent(
                    context,
                    CoreConstants.EVENT_ACTION_ACTIVITY_START,
                    properties,
                    sdkInstance.instanceMeta.instanceId
                )
            }

        }
    }
}
