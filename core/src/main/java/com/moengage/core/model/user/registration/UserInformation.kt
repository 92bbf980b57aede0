package com.moengage.core.model.user.registration

import com.moengage.core.model.AccountMeta

/**
 * Class that represents user information.
 * @property [uniqueId] unique identifier for the user to identify the user.
 */
data class UserInformation(
    val accountMeta: AccountMeta,
    val uniqueId: String
)
