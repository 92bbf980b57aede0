package com.moengage.core.model.user.registration

/**
 * Registration states for the SDK.
 *
 * @see [REGISTERED]
 * @see [UNREGISTERED]
 * @see [FLOW_NOT_ENABLED]
 * @see [USER_NOT_REGISTERED]
 * @see [INVALID_DATA]
 * @see [SDK_OR_ACCOUNT_DISABLED]
 */
enum class RegistrationState {

    /**
     * Used when the device is registered.
     */
    REGISTERED,

    /**
     * Used when the device is not registered.
     */
    UNREGISTERED,

    /**
     * Used when the device registration flow is not enabled.
     */
    FLOW_NOT_ENABLED,

    /**
     * Used when the user is not registered.
     */
    USER_NOT_REGISTERED,

    /**
     * Used when the registration data is invalid.
     */
    INVALID_DATA,

    /**
     * Used when the SDK or the account is disabled.
     */
    SDK_OR_ACCOUNT_DISABLED
}
