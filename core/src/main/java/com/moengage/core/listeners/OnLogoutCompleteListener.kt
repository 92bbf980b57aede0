package com.moengage.core.listeners

import androidx.annotation.MainThread
import com.moengage.core.model.LogoutData

/**
 * Callback Listener for successful logout.
 *
 * @see LogoutData
 */
fun interface OnLogoutCompleteListener {

    /**
     * Trigger when the SDK has successfully logged out the user.
     */
    @MainThread
    fun logoutComplete(data: LogoutData)
}
