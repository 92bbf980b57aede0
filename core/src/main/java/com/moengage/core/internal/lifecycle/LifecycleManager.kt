/*
 * Registers the process-wide observers once, however many SDK instances call in, and drops them
 * only when the last instance de-initialises. Both the register and the de-initialise calls lock
 * on this object. The process observer is stored before it is actually attached, so repeated calls
 * see it and stop early. On stop it clears the foreground flag, tells GlobalAppStateNotifier and
 * then calls every internal background listener.
 */
package com.moengage.core.internal.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.moengage.core.LogLevel
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.notifier.appstate.AppState
import com.moengage.core.internal.notifier.appstate.GlobalAppStateNotifier
import com.moengage.core.internal.utils.CoreUtils
import java.util.Collections

/**
 * Holds the process-wide lifecycle observers: one for all activities and one for the app going to
 * the foreground or the background, which keeps [GlobalState.isForeground] and notifies the
 * [GlobalAppStateNotifier] and the internal background listeners.
 */
internal object LifecycleManager {

    private const val TAG = "Core_LifecycleManager"

    /**
     * Null until the first registration and again after de-initialisation; a non-null value means
     * callbacks are registered with the application.
     */
    private var activityLifecycleObserver: GlobalActivityLifecycleObserver? = null

    /**
     * Set as soon as the observer is created, even when attaching it is still waiting on the main
     * thread.
     */
    private var processLifecycleObserver: DefaultLifecycleObserver? = null

    /**
     * Insertion order is kept and adding the same listener twice has no effect; the set is only
     * emptied by deInitialiseObservers.
     */
    private val backgroundListeners =
        Collections.synchronizedSet(LinkedHashSet<AppBackgroundListenerInternal>())

    fun registerForObservers(application: Application) {
        synchronized(this) {
            try {
                Logger.print { "$TAG registerForObservers() : " }
                // Checked on its own so the activity observer is registered even if a process
                // observer already exists.
                if (activityLifecycleObserver == null) {
                    GlobalActivityLifecycleObserver().also {
                        application.registerActivityLifecycleCallbacks(it)
                        activityLifecycleObserver = it
                    }
                }
                // A process observer already exists, so it is neither created nor attached a
                // second time.
                if (processLifecycleObserver != null) return
                val observer = createProcessObserver(application.applicationContext)
                processLifecycleObserver = observer
                // ProcessLifecycleOwner takes observers on the main thread only.
                if (CoreUtils.isMainThread()) {
                    addProcessObserver(observer)
                } else {
                    // From a background thread the attach is posted, so the observer may miss a
                    // start that happens before the post runs.
                    CoreUtils.postOnMainThread { addProcessObserver(observer) }
                }
            } catch (t: Throwable) {
                Logger.print(LogLevel.ERROR, t) { "$TAG registerForObservers() : " }
            }
        }
    }

    /**
     * Removes the observers with the last SDK instance only, as the others still rely on them.
     */
    fun deInitialiseObservers(application: Application) {
        synchronized(this) {
            try {
                Logger.print { "$TAG deInitialiseObservers() : " }
                // Any count above one means other instances still use the observers, so nothing is
                // removed.
                if (SdkInstanceManager.getAllInstances().size > 1) return
                activityLifecycleObserver?.let { application.unregisterActivityLifecycleCallbacks(it) }
                activityLifecycleObserver = null
                processLifecycleObserver?.let { observer ->
                    CoreUtils.postOnMainThread {
                        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
                    }
                }
                processLifecycleObserver = null
                // Listeners are cleared together with the observers, so a new registration starts
                // with none.
                backgroundListeners.clear()
            } catch (t: Throwable) {
                Logger.print(LogLevel.ERROR, t) { "$TAG deInitialiseObservers() : " }
            }
        }
    }

    fun addBackgroundListener(listener: AppBackgroundListenerInternal) {
        // No lock is taken here; the synchronized set guards the add by itself.
        backgroundListeners.add(listener)
    }

    fun onActivityCreated(activity: Activity) {
        GlobalAppStateNotifier.onActivityStateChange(AppState.ACTIVITY_CREATED, activity)
    }

    fun onActivityStarted(activity: Activity) {
        GlobalAppStateNotifier.onActivityStateChange(AppState.ACTIVITY_STARTED, activity)
    }

    fun onActivityResumed(activity: Activity) {
        GlobalAppStateNotifier.onActivityStateChange(AppState.ACTIVITY_RESUMED, activity)
    }

    fun onActivityPaused(activity: Activity) {
        GlobalAppStateNotifier.onActivityStateChange(AppState.ACTIVITY_PAUSED, activity)
    }

    fun onActivityStopped(activity: Activity) {
        GlobalAppStateNotifier.onActivityStateChange(AppState.ACTIVITY_STOPPED, activity)
    }

    fun onActivityDestroyed(activity: Activity) {
        GlobalAppStateNotifier.onActivityStateChange(AppState.ACTIVITY_DESTROYED, activity)
    }

    /**
     * Must run on the main thread; a failure is logged and the stored observer is left in place.
     */
    private fun addProcessObserver(observer: DefaultLifecycleObserver) {
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG addProcessObserver() : " }
        }
    }

    private fun createProcessObserver(context: Context) = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            Logger.print { "$TAG onStart() : App in foreground" }
            // The flag is set before notifying, so anyone who is notified already reads the new
            // state.
            GlobalState.isForeground = true
            GlobalAppStateNotifier.onAppForeground()
        }

        override fun onStop(owner: LifecycleOwner) {
            Logger.print { "$TAG onStop() : App in background" }
            GlobalState.isForeground = false
            GlobalAppStateNotifier.onAppBackground()
            // Internal listeners run after the global notifier and receive the context captured
            // when the observer was created.
            notifyBackgroundListeners(context)
        }
    }

    private fun notifyBackgroundListeners(context: Context) {
        // The lock is needed to iterate a synchronized set, and it also blocks adds until every
        // listener has run.
        synchronized(backgroundListeners) {
            backgroundListeners.forEach { listener ->
                try {
                    // Each listener has its own catch, so one that throws does not stop the rest.
                    listener.onAppBackground(context)
                } catch (t: Throwable) {
                    Logger.print(LogLevel.ERROR, t) { "$TAG notifyBackgroundListeners() : " }
                }
            }
        }
    }
}
