/*
 * Keys under which UserStateNotifier puts each state's extra values into the Data map; observers
 * must read extras back using these same keys.
 */
package com.moengage.core.internal.notifier.userstate

internal const val STATE_EXTRA_SESSION_ID = "sessionId"

internal const val STATE_EXTRA_SESSION_START_TIME = "startTime"

internal const val STATE_EXTRA_SESSION_TRAFFIC_SOURCE = "source"

internal const val STATE_EXTRA_LOGOUT_TYPE = "isForced"

internal const val STATE_EXTRA_USER_IDENTITIES = "identities"

internal const val STATE_EXTRA_PREVIOUS_USER_IDENTITIES = "previousIdentities"

internal const val STATE_EXTRA_USER_UNIQUE_ID = "uid"
