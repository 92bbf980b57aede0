/*
 * Turns each new intent an activity receives into an ACTIVITY_ON_NEW_INTENT state-change
 * notification, run as a job on the SDK instance's task handler rather than on the caller's
 * thread. After notifying, it looks up an intent pre-processing listener for this instance's id
 * and, if one is registered, calls it on the main thread.
 */
package com.moengage.core.internal.lifecycle

import android.content.Intent
import androidx.core.util.Consumer
import com.moengage.core.LogLevel
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.utils.CoreUtils

/**
 * A [androidx.core.util.Consumer] of the new intents received by an [android.app.Activity].
 *
 * Each new intent is passed on to the SDK as an [AppState.ACTIVITY_ON_NEW_INTENT] state change.
 */
class ActivityIntentConsumer(private val sdkInstance: SdkInstance) : Consumer<Intent> {

    private val tag = "Core_ActivityIntentConsumer"

    override fun accept(value: Intent) {
        try {
            sdkInstance.logger.log { "$tag accept() : " }
            // Any throwable from building or submitting the job is logged rather than rethrown, so
            // it does not reach the caller.
            handleIntent(value)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag handleIntent() : " }
        }
    }

    fun handleIntent(intent: Intent) {
        sdkInstance.logger.log { "$tag handleIntent() : " }
        val job = Job("HANDLE_ACTIVITY_INTENT", false) {
            try {
                Notifier.notifyActivityStateChange(AppState.ACTIVITY_ON_NEW_INTENT, intent, sdkInstance)
                // The listener is called only after the notification returns within the same job,
                // so a throw while notifying skips it.
                GlobalCache.getIntentPreProcessingListenerForAppId(sdkInstance.instanceMeta.instanceId)
                    ?.let { listener -> CoreUtils.postOnMainThread { listener.onIntentReceived() } }
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag handleIntent() : " }
            }
        }
        sdkInstance.taskHandler.submit(job)
    }

}
