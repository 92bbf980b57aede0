package com.moengage.core.internal.listeners

import android.content.Context

/**
 * Internal callback for the app going to the background, registered with LifecycleManager.
 */
internal interface AppBackgroundListenerInternal {
    fun onAppBackground(context: Context)
}
