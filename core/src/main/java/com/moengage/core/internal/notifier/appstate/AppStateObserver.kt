package com.moengage.core.internal.notifier.appstate

import com.moengage.core.internal.notifier.BaseObserver

/**
 * A subscriber to [AppState] events.
 */
internal interface AppStateObserver : BaseObserver {
    /**
     * Called whenever a new app state change occurs, with [data] describing the change.
     */
    fun onStateChange(data: AppStateData)
}
