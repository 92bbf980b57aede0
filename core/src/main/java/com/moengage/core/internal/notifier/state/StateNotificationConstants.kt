/*
 * Key names for the Data maps that StateNotifier builds; observers read the session, logout,
 * identity and unique-id extras of a UserStateData under these strings.
 */
package com.moengage.core.internal.notifier.state

internal const val STATE_EXTRA_SESSION_ID = "sessionId"
internal const val STATE_EXTRA_SESSION_START_TIME = "startTime"
internal const val STATE_EXTRA_SESSION_TRAFFIC_SOURCE = "source"
/**
 * Holds the Boolean that onLogoutStarted and onLogoutCompleted pass along.
 */
internal const val STATE_EXTRA_LOGOUT_TYPE = "isForced"
internal const val STATE_EXTRA_USER_IDENTITIES = "identities"
internal const val STATE_EXTRA_PREVIOUS_USER_IDENTITIES = "previousIdentities"
internal const val STATE_EXTRA_USER_UNIQUE_ID = "uid"
