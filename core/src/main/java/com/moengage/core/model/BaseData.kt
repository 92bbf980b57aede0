package com.moengage.core.model

/**
 * Base model class that provides utility fields for all data objects in the SDK.
 */
open class BaseData(

    /**
     * The information for the SDK Account.
     */
    val accountMeta: AccountMeta
) {

    /**
     * This copy shares the same AccountMeta instance and does not duplicate it.
     */
    constructor(baseData: BaseData) : this(baseData.accountMeta)

    override fun toString(): String {
        return "BaseData(accountMeta=$accountMeta)"
    }
}
