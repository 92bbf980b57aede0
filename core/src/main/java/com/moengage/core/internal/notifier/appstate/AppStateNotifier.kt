/*
 * Turns lifecycle callbacks into AppStateData events for one SDK instance's observers, and keeps a
 * per-instance cache of them for replay. Each entry point builds an event marked for async
 * handling and passes it to notifyObservers from BaseNotifier. The updateCache override decides
 * what is cached, and flushCache replays it through notifyStateChange. Instances are looked up by
 * instance id through the companion.
 */
package com.moengage.core.internal.notifier.appstate

import android.app.Activity
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.collection.emptyDataMap
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.BaseNotifier
import com.moengage.core.internal.notifier.getActivityStateData
import com.moengage.core.internal.notifier.getOnNewIntentStateData

/**
 * Class to dispatch the app and activity state changes to the [AppStateObserver]s registered
 * for an [SdkInstance]. One instance is kept per [SdkInstance].
 */
internal class AppStateNotifier(sdkInstance: SdkInstance) :
    BaseNotifier<AppStateData, AppStateObserver>(sdkInstance, "Core_AppStateNotifier") {

    /**
     * This cache is separate from the one in GlobalAppStateNotifier, so each notifier replays only
     * its own history.
     */
    private val appStateCache = AppStateCache()

    internal companion object {
        private val appStateNotifiers = CachedInstanceProvider<AppStateNotifier>()

        // Returns the notifier stored for this instance id and creates it with the factory when it
        // is absent, so one id shares one notifier and its cache.
        internal fun getAppStateNotifier(sdkInstance: SdkInstance) =
            appStateNotifiers.getOrPut(
                instanceId = sdkInstance.instanceMeta.instanceId,
                creator = { AppStateNotifier(sdkInstance) }
            )

        internal fun removeInstance(instanceId: String) =
            appStateNotifiers.removeInstance(instanceId)

        internal fun clear() =
            appStateNotifiers.clear()
    }

    internal fun onActivityStateChange(state: AppState, activity: Activity) {
        notifyObservers(
            AppStateData(
                state = state,
                shouldHandleAsync = true,
                data = getActivityStateData(activity)
            )
        )
    }

    internal fun onActivityStateChange(state: AppState, intent: Intent) {
        notifyObservers(
            AppStateData(
                state = state,
                shouldHandleAsync = true,
                data = getOnNewIntentStateData(intent)
            )
        )
    }

    internal fun onAppForeground() {
        notifyObservers(
            AppStateData(
                state = AppState.APP_FOREGROUND,
                shouldHandleAsync = true,
                data = emptyDataMap()
            )
        )
    }

    internal fun onAppBackground() {
        notifyObservers(
            AppStateData(
                state = AppState.APP_BACKGROUND,
                shouldHandleAsync = true,
                data = emptyDataMap()
            )
        )
    }

    override fun notifyStateChange(observer: AppStateObserver, data: AppStateData) {
        observer.onStateChange(data = data)
    }

    /**
     * A foreground or background event resets the cache to that single event. Stopped or destroyed
     * removes the activity's entries without caching the event itself. A new intent is never
     * cached, and created, started, resumed and paused are appended. For example, foreground, then
     * activity A created, started and resumed, then A stopped, leaves just the foreground entry.
     */
    override fun updateCache(data: AppStateData) {
        when (data.state) {
            AppState.APP_FOREGROUND, AppState.APP_BACKGROUND -> {
                appStateCache.reset(data)
            }
            AppState.ACTIVITY_STOPPED, AppState.ACTIVITY_DESTROYED -> {
                // On activity stopped or destroyed trim the cache to remove all entries pointing
                // to that activity.
                val activity = data.data.getObject(ACTIVITY_STATE_EXTRA_ACTIVITY_INSTANCE) as Activity?
                activity ?: return
                appStateCache.trim(activity)
            }
            AppState.ACTIVITY_ON_NEW_INTENT -> {
                // On new intent should not be cached.
            }
            else -> {
                appStateCache.add(data)
            }
        }
    }

    /**
     * Replays the cached entries in order to this one observer, through the same notifyStateChange
     * used for live events.
     */
    override fun flushCache(observer: AppStateObserver, onError: (Throwable) -> Unit) {
        appStateCache.flush({ notifyStateChange(observer, it) }, onError)
    }

    @VisibleForTesting
    internal fun getStateCache(): List<AppStateData> {
        return appStateCache.get()
    }
}
