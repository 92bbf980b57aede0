package com.moengage.core.model.user.deletion

import com.moengage.core.model.AccountMeta

/**
 * Model class that contains User deletion status.
 * @property [isSuccess] Whether user has been deleted or not
 */
data class UserDeletionData(
    val accountMeta: AccountMeta,
    val isSuccess: Boolean
)
