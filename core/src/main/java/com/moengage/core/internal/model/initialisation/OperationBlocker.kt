package com.moengage.core.internal.model.initialisation

/**
 * Reasons for blocking operations of the moengage sdk.
 */
internal enum class OperationBlocker {
    ACCOUNT_SUSPENDED,
    SDK_DISABLED,
    USER_STATE_CONTEXT_INVALID
}
