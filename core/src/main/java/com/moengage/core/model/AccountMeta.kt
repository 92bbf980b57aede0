package com.moengage.core.model

/**
 * Represents information for the SDK Account.
 * @property appId The application identifier for the SDK Account.
 */
class AccountMeta(val appId: String) {

    /**
     * Prints only appId, and data classes embed this text in their own.
     */
    override fun toString(): String {
        return "AccountMeta(appId='$appId')"
    }
}
