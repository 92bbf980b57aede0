/*
 * Bridges the Android activity callbacks of one SDK instance to its observers. Every state change
 * first goes through notifyStateChange, which logs it and hands it to Notifier, and any error
 * there is caught and logged. Only a start also goes on to the lifecycle handler. The single
 * intent consumer is added when an activity is created and removed when it is destroyed.
 */
package com.moengage.core.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.core.app.OnNewIntentProvider
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState

/**
 * Activity callbacks of one SDK instance: passes each state to the instance's app state observers,
 * the activity starts to [ActivityLifecycleHandler], and the new intents of the activities that
 * offer them to an [ActivityIntentConsumer].
 */
internal class ActivityLifeCycleObserver(
    private val sdkInstance: SdkInstance,
    private val activityLifecycleHandler: ActivityLifecycleHandler
) : Application.ActivityLifecycleCallbacks {

    private val tag = "Core_ActivityLifeCycleObserver"

    /**
     * One consumer per observer, so the same object that is added in onActivityCreated is the one
     * removed in onActivityDestroyed.
     */
    private val intentConsumer = ActivityIntentConsumer(sdkInstance)

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Activities that do not implement OnNewIntentProvider still notify their state but get no
        // new-intent listener.
        notifyStateChange(AppState.ACTIVITY_CREATED, activity)
        (activity as? OnNewIntentProvider)?.addOnNewIntentListener(intentConsumer)
    }

    override fun onActivityStarted(activity: Activity) {
        notifyStateChange(AppState.ACTIVITY_STARTED, activity)
        // Observers hear of the start before the handler queues its session and screen work.
        activityLifecycleHandler.onStart(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        notifyStateChange(AppState.ACTIVITY_RESUMED, activity)
    }

    override fun onActivityPaused(activity: Activity) {
        notifyStateChange(AppState.ACTIVITY_PAUSED, activity)
    }

    override fun onActivityStopped(activity: Activity) {
        notifyStateChange(AppState.ACTIVITY_STOPPED, activity)
    }

    /**
     * Saving instance state is not passed on to anyone.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The consumer is detached so it is no longer called for an activity that is going away.
        notifyStateChange(AppState.ACTIVITY_DESTROYED, activity)
        (activity as? OnNewIntentProvider)?.removeOnNewIntentListener(intentConsumer)
    }

    private fun notifyStateChange(state: AppState, activity: Activity) {
        // The catch keeps a failing observer from throwing into the framework callback.
        try {
            sdkInstance.logger.log { "$tag notifyStateChange() : $state ${activity.javaClass.simpleName}" }
            Notifier.notifyActivityStateChange(state, activity, sdkInstance)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag notifyStateChange() : " }
        }
    }
}
