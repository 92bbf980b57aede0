package com.moengage.core.internal.notifier.state

/**
 * Each value is sent to observers by the matching StateNotifier callback.
 */
enum class State {
    /**
     * Triggered when logout process begins.
     */
    LOGOUT_STARTED,

    /**
     * Triggered when logout is completed.
     */
    LOGOUT_COMPLETED,

    USER_DELETED,

    USER_REGISTERED,

    USER_UN_REGISTERED,

    SESSION_CHANGED,

    USER_IDENTITY_SET,

    USER_IDENTITY_UPDATED,

    USER_UNIQUE_ID_SET,
}
