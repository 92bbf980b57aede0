/*
 * Lists the user lifecycle states that UserStateNotifier sends to observers inside a
 * UserStateData.
 */
package com.moengage.core.internal.notifier.userstate

internal enum class UserState {
    LOGOUT_STARTED,
    LOGOUT_COMPLETED,
    USER_DELETION_STARTED,
    USER_DELETION_COMPLETED,
    USER_REGISTERED,
    USER_UN_REGISTRATION_STARTED,
    USER_UN_REGISTERED,
    SESSION_CHANGED,
    USER_IDENTITY_SET,
    USER_IDENTITY_UPDATED,
    USER_UNIQUE_ID_SET
}
