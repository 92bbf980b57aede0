/*
 * Receives Android's activity lifecycle callbacks for the application's activities, once
 * registered with the Application, and logs each one with the activity's class name. Created,
 * started, resumed, paused, stopped and destroyed events are then passed to LifecycleManager in
 * the order the platform delivers them. The save-instance-state callback is only logged.
 */
package com.moengage.core.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.moengage.core.internal.logger.Logger

internal class GlobalActivityLifecycleObserver : Application.ActivityLifecycleCallbacks {
    /**
     * Prefix on every log line, so these messages can be picked out from other core logs.
     */
    private val tag = "Core_GlobalActivityLifecycleObserver"
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Logger.print {
            "$tag onActivityCreated(): ${activity.javaClass.simpleName}"
        }
        // Logging comes before the hand-off, so the callback is recorded even if LifecycleManager
        // throws.
        LifecycleManager.onActivityCreated(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        Logger.print {
            "$tag onActivityStarted(): ${activity.javaClass.simpleName}"
        }
        LifecycleManager.onActivityStarted(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.print {
            "$tag onActivityResumed(): ${activity.javaClass.simpleName}"
        }
        LifecycleManager.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        Logger.print {
            "$tag onActivityPaused(): ${activity.javaClass.simpleName}"
        }
        LifecycleManager.onActivityPaused(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        Logger.print {
            "$tag onActivityStopped(): ${activity.javaClass.simpleName}"
        }
        LifecycleManager.onActivityStopped(activity)
    }

    /**
     * No LifecycleManager call here, so state saving never reaches it.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.print {
            "$tag onActivitySaveInstanceState(): ${activity.javaClass.simpleName}"
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        Logger.print {
            "$tag onActivityDestroyed(): ${activity.javaClass.simpleName}"
        }
        LifecycleManager.onActivityDestroyed(activity)
    }
}
