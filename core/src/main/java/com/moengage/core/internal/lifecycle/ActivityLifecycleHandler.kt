/*
 * Turns an activity start into background work for one SDK instance. The work runs later as a job
 * on the instance's task handler. It checks that tracking is allowed, then updates the session and
 * only after that tracks the screen. Errors are logged both when the job is submitted and while it
 * runs, so a start never throws back to the caller.
 */
package com.moengage.core.internal.lifecycle

import android.app.Activity
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.TAG_ACTIVITY_START
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils

/**
 * Handles the activity starts of one SDK instance: updates the user session with the traffic source
 * of the activity, then tracks the screen, unless the activity is opted out of tracking.
 */
internal class ActivityLifecycleHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_ActivityLifecycleHandler"

    fun onStart(activity: Activity) {
        try {
            // The application context is taken now because the job runs later on another thread.
            val context = activity.applicationContext
            sdkInstance.taskHandler.submit(Job(TAG_ACTIVITY_START, false) {
                try {
                    sdkInstance.logger.log { "$tag onStart() : ${activity.javaClass.name}" }
                    // Work goes ahead only when the SDK is enabled, remote config enables the app
                    // and the user is registered; failing any one ends the job.
                    if (!CoreUtils.isSdkEnabled(context, sdkInstance) ||
                        !sdkInstance.remoteConfig.isAppEnabled ||
                        !CoreUtils.isUserRegistered(context, sdkInstance)
                    ) {
                        sdkInstance.logger.log { "$tag onStart() : SDK disabled or user not registered" }
                        return@Job
                    }
                    // The session is updated before the screen event so the event lands in the
                    // updated session.
                    CoreInstanceProvider.getAnalyticsHandlerForInstance(context, sdkInstance)
                        .onActivityStart(activity)
                    trackScreen(activity)
                } catch (t: Throwable) {
                    sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStart() : " }
                }
            })
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag onStart() : " }
        }
    }

    private fun trackScreen(activity: Activity) {
        val activityName = activity.javaClass.name
        // A false result from the evaluator against the opted-out activity list skips the event.
        if (!CoreEvaluator().shouldTrackScreenName(
                activityName,
                sdkInstance.initConfig.trackingOptOut.optedOutActivities
            )
        ) {
            sdkInstance.logger.log { "$tag trackScreen() : $activityName is opted out" }
            return
        }
        val properties = Properties()
        // The value is the fully qualified class name, e.g. com.example.MainActivity rather than
        // MainActivity.
        properties.addAttribute(CoreConstants.EVENT_ACTIVITY_NAME, activityName)
        CoreInstanceProvider.getControllerForInstance(sdkInstance).trackEvent(
            activity.applicationContext,
            CoreConstants.EVENT_ACTION_ACTIVITY_START,
            properties
        )
    }
}
