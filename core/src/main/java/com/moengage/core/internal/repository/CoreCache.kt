/*
 * Holds in-memory state: an InstanceState and mutable sets of app-background and logout listeners,
 * where adding the same listener twice keeps one entry.
 */
package com.moengage.core.internal.repository

import com.moengage.core.internal.model.InstanceState
import com.moengage.core.listeners.AppBackgroundListener
import com.moengage.core.listeners.OnLogoutCompleteListener

internal class CoreCache {

    internal val instanceState = InstanceState()

    val appBackgroundListeners: MutableSet<AppBackgroundListener> = mutableSetOf()

    val logoutListeners: MutableSet<OnLogoutCompleteListener> = mutableSetOf()
}
