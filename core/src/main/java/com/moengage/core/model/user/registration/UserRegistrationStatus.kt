package com.moengage.core.model.user.registration

import com.moengage.core.model.AccountMeta

/**
 * Class that represents whether user has registered with MoEngage.
 * @property [isUserRegistered] true if registered with MoEngage.
 */
data class UserRegistrationStatus(
    val accountMeta: AccountMeta,
    val isUserRegistered: Boolean
)
