package com.moengage.core

import com.moengage.core.internal.global.GlobalState

/**
 * Utility class for App foreground/background state related information.
 */
object MoEAppStateHelper {

    /**
     * Returns {@code true} if App is in foreground, else false.
     * Returns {@code false} for background state.
     */
    @JvmStatic
    @Suppress("unused")
    fun isAppForeground(): Boolean {
        // Reads process-wide state, so every SDK instance reports the same value.
        return GlobalState.isForeground
    }

    /**
     * Returns true while the app is in the background.
     */
    @JvmStatic
    internal fun isAppBackground(): Boolean = !GlobalState.isForeground
}
