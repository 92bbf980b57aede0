/*
 * Broadcasts process-wide app and activity state events to every registered observer, and keeps
 * enough history to bring a newly added observer up to date. Unlike the per-instance notifier, it
 * updates its cache itself before notifying. It then calls each observer synchronously on the
 * caller's thread and keeps each observer's failure separate. addObserver registers first and then
 * replays the cache, and clearObservers wipes both the cache and the observer set.
 */
package com.moengage.core.internal.notifier.appstate

import android.app.Activity
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.moengage.core.LogLevel
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.notifier.getActivityStateData
import com.moengage.core.internal.notifier.getOnNewIntentStateData
import java.util.Collections
import java.util.LinkedHashSet

/**
 * Singleton holding and managing state relevant to the entire app-process's current state,
 * from the operating system's perspective.
 */
internal object GlobalAppStateNotifier {
    /**
     * All observers which have been configured to receive notifications.
     */
    private val observers = Collections.synchronizedSet(
        LinkedHashSet<AppStateObserver>()
    )

    /**
     * Holds the latest foreground or background event, followed by later activity events that have
     * not yet been trimmed.
     */
    private val stateCache = AppStateCache()

    /**
     * Adds a new [observer] to receive future [AppState] broadcasts and replays the cached
     * states to it.
     */
    internal fun addObserver(observer: AppStateObserver) {
        try {
            observers.add(observer)
            // The replay goes only to this observer, in cached order. A failure on one entry is
            // logged, and the remaining entries still replay.
            stateCache.flush(
                onEach = { observer.onStateChange(it) },
                onError = { throwable ->
                    Logger.print(LogLevel.ERROR, throwable) {
                        "$TAG addObserver() : replay failed for $observer"
                    }
                }
            )
        } catch (throwable: Throwable) {
            Logger.print(LogLevel.ERROR, throwable) {
                "$TAG addObserver() : "
            }
        }
    }

    /**
     * Stops the [observer] from receiving future [AppState] broadcasts.
     */
    internal fun removeObserver(observer: AppStateObserver) {
        try {
            observers.remove(observer)
        } catch (throwable: Throwable) {
            Logger.print(LogLevel.ERROR, throwable) {
                "$TAG removeObserver() : "
            }
        }
    }

    /**
     * Notifies all observers that the app is now in the Foreground state, and resets the state cache.
     */
    internal fun onAppForeground() {
        Logger.print {
            "$TAG onAppForeground() : "
        }
        val data = AppStateData(
            state = AppState.APP_FOREGROUND,
            shouldHandleAsync = true,
            data = emptyDataMap()
        )
        // Resetting first discards every activity entry from before this switch, which leaves this
        // event as the only entry a later observer replays.
        stateCache.reset(data)
        notifyObservers(data)
    }

    /**
     * Notifies all observers that the app is now in the Background state, and resets the state cache.
     */
    internal fun onAppBackground() {
        Logger.print {
            "$TAG onAppBackground() : "
        }
        val data = AppStateData(
            state = AppState.APP_BACKGROUND,
            shouldHandleAsync = true,
            data = emptyDataMap()
        )
        stateCache.reset(data)
        notifyObservers(data)
    }

    /**
     * Notifies all observers that an [Activity] state has changed to the given [state].
     */
    internal fun onActivityStateChange(state: AppState, activity: Activity) {
        Logger.print {
            "$TAG onActivityStateChange() : $state and $activity"
        }
        // Activity events here are marked not async, unlike the foreground, background and
        // new-intent events.
        val data = AppStateData(
            state = state,
            shouldHandleAsync = false,
            data = getActivityStateData(activity)
        )
        // Stopped or destroyed removes every cached entry for this activity and is not itself
        // cached. For example, created, started and resumed, then stopped, for one activity leaves
        // no entries for it.
        when (state) {
            AppState.ACTIVITY_STOPPED, AppState.ACTIVITY_DESTROYED -> {
                // On activity stopped or destroyed trim the cache to remove all entries pointing
                // to that activity.
                stateCache.trim(activity)
            }
            AppState.ACTIVITY_ON_NEW_INTENT -> {
                // On new intent should not be cached.
            }
            else -> {
                stateCache.add(data)
            }
        }
        notifyObservers(data)
    }

    /**
     * Notifies all observers that an [Activity] state has changed to the given [state].
     */
    internal fun onActivityStateChange(state: AppState, intent: Intent) {
        // New-intent events skip the cache entirely and reach only the observers registered now.
        notifyObservers(
            AppStateData(
                state = state,
                shouldHandleAsync = true,
                data = getOnNewIntentStateData(intent)
            )
        )
    }

    private fun notifyObservers(data: AppStateData) {
        Logger.print {
            "$TAG notifyObservers() : Notifying observers - $data"
        }
        try {
            // Iterating a synchronizedSet needs a manual lock on the set itself. Holding that lock
            // also keeps add and remove from changing the set during the loop.
            synchronized(observers) {
                observers.forEach { observer ->
                    try {
                        // Each observer gets its own try, so one observer that throws does not
                        // stop the others.
                        observer.onStateChange(data = data)
                    } catch (throwable: Throwable) {
                        Logger.print(LogLevel.ERROR, throwable) {
                            "$TAG notifyObservers() : "
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            Logger.print(LogLevel.ERROR, throwable) {
                "$TAG notifyObservers() : "
            }
        }
    }

    private const val TAG = "Core_GlobalAppStateNotifier"

    @VisibleForTesting
    internal fun getObservers(): Set<AppStateObserver> = observers

    @VisibleForTesting
    internal fun getStateCache(): List<AppStateData> {
        return stateCache.get()
    }

    /**
     * This empties the replay cache as well, so an observer added afterwards receives nothing
     * until new events arrive.
     */
    internal fun clearObservers() {
        stateCache.clear()
        observers.clear()
    }
}
