package com.moengage.core.internal.model

/**
 * Represents the trigger point for a data clearing request.
 *
 * This enum is used to identify the specific action that initiated
 * the data cleanup process within the SDK.
 */
enum class DataClearRequestTriggerPoint {
    /**
     * Triggered by a user logout.
     */
    LOGOUT_USER,

    /**
     * Triggered by a user deletion.
     */
    DELETE_USER,

    /**
     * Triggered by a user unregistration.
     */
    UNREGISTER_USER,

    /**
     * Triggered by an environment switch.
     */
    ENVIRONMENT_SWITCH,

    /**
     * Triggered when the SDK is disabled.
     */
    SDK_DISABLE,

    /**
     * A fallback trigger point for any data clearing reason not
     * explicitly listed above.
     */
    OTHER
}
