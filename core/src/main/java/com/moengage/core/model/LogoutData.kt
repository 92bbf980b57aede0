package com.moengage.core.model

/**
 * Data Model for a successful logout activity.
 */
class LogoutData(accountMeta: AccountMeta) : BaseData(accountMeta = accountMeta) {

    /**
     * Names LogoutData in the output instead of the inherited BaseData text.
     */
    override fun toString(): String {
        return "LogoutData(accountMeta=$accountMeta)"
    }
}
