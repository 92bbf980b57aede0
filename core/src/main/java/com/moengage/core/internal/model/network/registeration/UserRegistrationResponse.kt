package com.moengage.core.internal.model.network.registeration

import com.moengage.core.model.user.registration.RegistrationType

/**
 * @property isSuccess True if user registration successful else false.
 */
internal data class UserRegistrationResponse(
    val isSuccess: Boolean,
    val responseCode: Int,
    val registrationType: RegistrationType
)
