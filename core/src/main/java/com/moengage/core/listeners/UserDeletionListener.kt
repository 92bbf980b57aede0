package com.moengage.core.listeners

import androidx.annotation.MainThread
import com.moengage.core.model.user.deletion.UserDeletionData

/**
 * Notifies the result of a user deletion request.
 */
fun interface UserDeletionListener {

    /**
     * Triggered with the result of the user deletion request.
     */
    @MainThread
    fun onResult(data: UserDeletionData)
}
