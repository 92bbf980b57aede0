/*
 * Names user lifecycle events such as logout, deletion, registration, session changes and identity
 * updates.
 */
package com.moengage.core.internal.notifier.state

internal enum class UserState {
    LOGOUT_STARTED,
    LOGOUT_COMPLETED,
    USER_DELETED,
    USER_REGISTERED,
    USER_UN_REGISTERED,
    SESSION_CHANGED,
    USER_IDENTITY_SET,
    USER_IDENTITY_UPDATED,
    USER_UNIQUE_ID_SET
}
