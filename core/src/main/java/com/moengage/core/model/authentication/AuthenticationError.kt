package com.moengage.core.model.authentication

import com.moengage.core.model.AccountMeta

/**
 * Class represent the authentication error with meta data.
 *
 * @param accountMeta account meta
 * @param type authentication type
 * @param data error details
 * */
data class AuthenticationError(
    val accountMeta: AccountMeta,
    val type: AuthenticationType,
    val data: ErrorData
)
