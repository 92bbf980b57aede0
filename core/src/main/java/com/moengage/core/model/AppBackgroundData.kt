package com.moengage.core.model

/**
 * Data Payload when the application has moved to the background state.
 */
class AppBackgroundData(
    accountMeta: AccountMeta
) : BaseData(accountMeta = accountMeta)
