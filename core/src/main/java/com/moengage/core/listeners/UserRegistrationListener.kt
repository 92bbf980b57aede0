package com.moengage.core.listeners

import androidx.annotation.MainThread
import com.moengage.core.model.user.registration.RegistrationData

/**
 * Callback Interface for a User Registration.
 */
fun interface UserRegistrationListener {

    /**
     * Triggered on the user registration request complete with its [RegistrationData] object.
     *
     * @see RegistrationData
     */
    @MainThread
    fun onComplete(registrationData: RegistrationData)
}
