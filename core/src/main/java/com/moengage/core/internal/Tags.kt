/*
 * Declares module-internal string constants grouped under task and segment headings, and every
 * value differs from every other. Being const val, each value is inlined at compile time wherever
 * it is read, so editing a string changes every place that uses it without touching those places.
 */
package com.moengage.core.internal


//Task Tags

internal const val TAG_TRACK_USER_ATTRIBUTE = "TRACK_ATTRIBUTE"
internal const val TAG_SET_ALIAS = "SET_ALIAS"
internal const val TAG_SET_UNIQUE_ID = "SET_UNIQUE_ID"
internal const val TAG_INSTALL_UPDATE_TASK = "INSTALL_UPDATE_TASK"
internal const val TAG_TRACK_EVENT = "TRACK_EVENT"
internal const val TAG_LOGOUT_USER = "LOGOUT_USER"

internal const val TAG_APP_OPEN_TASK = "APP_OPEN"
internal const val TAG_APP_CLOSE_TASK = "APP_CLOSE"
internal const val TAG_ACTIVITY_START = "START_ACTIVITY"
internal const val TAG_SOURCE_UPDATE_NOTIFICATION_CLICK = "SOURCE_UPDATE_NOTIFICATION_CLICK"

//Segment Tags
internal const val TAG_TRACK_EVENT_SEGMENT = "TRACK_EVENT_SEGMENT"
/**
 * The segment values add a _SEGMENT suffix to the matching task values, e.g. TRACK_EVENT becomes
 * TRACK_EVENT_SEGMENT; this one builds on TRACK_USER_ATTRIBUTE rather than the TRACK_ATTRIBUTE
 * value above.
 */
internal const val TAG_TRACK_USER_ATTRIBUTE_SEGMENT = "TRACK_USER_ATTRIBUTE_SEGMENT"

internal const val TAG_SYNC_CONFIG_API = "SYNC_CONFIG"
internal const val TAG_SEND_INTERACTION_DATA = "SEND_INTERACTION_DATA"
internal const val TAG_BATCH_DATA_TASK = "BATCH_DATA"

internal const val TAG_DEVICE_ADD = "DEVICE_ADD"
/**
 * The value carries a CORE_ prefix that the constant's name lacks.
 */
internal const val TAG_BACKGROUND_DATA_SYNC = "CORE_BACKGROUND_DATA_SYNC"

internal const val TAG_TRACK_DEVICE_ATTRIBUTE = "TRACK_DEVICE_ATTRIBUTE"

internal const val TAG_INITIALISATION = "INITIALISATION"

internal const val TAG_APP_BACKGROUND_MODE_TASK = "APP_BACKGROUND_MODE"

internal const val TAG_DEVICE_ADD_RETRY = "DEVICE_ADD_RETRY"

internal const val TAG_DEVICE_NETWORK_AUTHORIZATION = "DEVICE_NETWORK_AUTHORIZATION"

internal const val TAG_AUTHORIZATION_TOKEN_VALIDATE = "VALIDATE_AUTHORIZATION_TOKEN"


/**
 * From here on, each value repeats its full constant name including the TAG_ prefix, unlike the
 * entries above, which drop it.
 */
internal const val TAG_USER_REGISTRATION_REGISTER_USER = "TAG_USER_REGISTRATION_REGISTER_USER"
internal const val TAG_USER_REGISTRATION_RETRY_REGISTER_USER =
    "TAG_USER_REGISTRATION_RETRY_REGISTER_USER"
internal const val TAG_USER_REGISTRATION_UNREGISTER_USER =
    "TAG_USER_REGISTRATION_UNREGISTER_USER"
internal const val TAG_USER_REGISTRATION_RETRY_UNREGISTER_USER =
    "TAG_USER_REGISTRATION_RETRY_UNREGISTER_USER"

internal const val TAG_GET_DEVICE_ID = "TAG_GET_DEVICE_ID"

internal const val TAG_NOTIFY_MODULES_USER_REGISTRATION_SUCCESS =
    "TAG_NOTIFY_MODULES_USER_REGISTRATION_SUCCESS"

internal const val TAG_DELETE_USER = "TAG_DELETE_USER"

internal const val TAG_USER_IDENTITY_SET = "TAG_USER_IDENTITY_SET"
