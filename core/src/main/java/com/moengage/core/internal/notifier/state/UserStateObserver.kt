package com.moengage.core.internal.notifier.state

import com.moengage.core.internal.notifier.BaseObserver

/**
 * Observer for the user [State] changes sent by [StateNotifier].
 */
interface UserStateObserver : BaseObserver {
    fun onStateChange(data: UserStateData)
}
