/*
 * Callback contract through which UserStateNotifier delivers every UserStateData, whatever its
 * state, to a component.
 */
package com.moengage.core.internal.notifier.userstate

import com.moengage.core.internal.notifier.BaseObserver

/**
 * This interface should be implemented by all the components interested in user state.
 *
 */
internal interface UserStateObserver : BaseObserver {
    fun onStateChange(data: UserStateData)
}
