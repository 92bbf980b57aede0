package com.moengage.core.model.user.registration

import com.moengage.core.model.AccountMeta

/**
 * Registration Data that contains type, state, result
 * @property [type] Whether [RegistrationType.REGISTER] or [RegistrationType.UNREGISTER]
 * @property [state] Current [RegistrationState] of the registration
 * @property [result] Whether [RegistrationResult.SUCCESS] or [RegistrationResult.FAILURE]
 */
data class RegistrationData(
    val accountMeta: AccountMeta,
    val type: RegistrationType,
    val state: RegistrationState,
    val result: RegistrationResult
)
