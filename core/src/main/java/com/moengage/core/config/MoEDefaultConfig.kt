@file:JvmName("MoEDefaultConfig")

package com.moengage.core.config

import android.util.Log

/*
 * Holds the default values for all the config values.
 */

//for card

const val CARD_CONFIG_DEFAULT_PLACE_HOLDER_IMAGE_RESOURCE_ID: Int = -1
/**
 * Like the placeholder above, -1 is never a valid Android resource ID, so it cannot match a real
 * drawable.
 */
const val CARD_CONFIG_DEFAULT_EMPTY_INBOX_IMAGE_RESOURCE_ID: Int = -1
const val CARD_CONFIG_DEFAULT_SWIPE_REFRESH_STATE: Boolean = true
/**
 * hh is a 12-hour clock, so the trailing a (AM/PM marker) keeps times unambiguous.
 */
const val CARD_CONFIG_DEFAULT_DATE_FORMAT: String = "MMM dd, hh:mm a"

//for notification
const val NOTIFICATION_CONFIG_DEFAULT_SMALL_ICON_RESOURCE_ID = -1
const val NOTIFICATION_CONFIG_DEFAULT_LARGE_ICON_RESOURCE_ID = -1
const val NOTIFICATION_CONFIG_DEFAULT_COLOR_RESOURCE_ID = -1
const val NOTIFICATION_CONFIG_DEFAULT_MULTIPLE_NOTIFICATION_STATE = false
const val NOTIFICATION_CONFIG_DEFAULT_BACK_STACK_STATE = true
const val NOTIFICATION_CONFIG_DEFAULT_LARGE_ICON_STATE = true

//for data sync
const val DATA_SYNC_CONFIG_DEFAULT_PERIODIC_SYNC_STATE = true
const val DATA_SYNC_CONFIG_DEFAULT_PERIODIC_SYNC_INTERVAL: Long = -1L
const val DATA_SYNC_CONFIG_DEFAULT_BACKGROUND_SYNC_STATE = true

//fcm config
const val FCM_CONFIG_DEFAULT_REGISTRATION_STATE = true

//for in-app
//js state
const val INAPP_CONFIG_DEFAULT_JAVASCRIPT_ENABLED_STATE = true
/**
 * A set of classes cannot be const, which allows only primitives and String, so this is a plain
 * val.
 */
val INAPP_CONFIG_DEFAULT_INAPP_OPT_OUT_ACTIVITIES: Set<Class<*>> = setOf()

//for logs
const val LOG_CONFIG_DEFAULT_LOG_LEVEL = Log.DEBUG
const val LOG_CONFIG_DEFAULT_STATE_FOR_RELEASE_BUILD = false

//for push config
const val PUSH_CONFIG_DEFAULT_TOKEN_RETRY_INTERVAL = 20L

//for hms push config
const val PUSH_KIT_CONFIG_DEFAULT_REGISTRATION_STATE = false

//for rtt
const val RTT_CONFIG_DEFAULT_BACKGROUND_SYNC_STATUS = true

//for tracking
const val TRACKING_CONFIG_DEFAULT_CARRIER_TRACKING_STATE = true
const val TRACKING_CONFIG_DEFAULT_DEVICE_ATTRIBUTE_TRACKING_STATE = true
/**
 * Also a val rather than const; empty, so no activity is listed by default.
 */
val TRACKING_CONFIG_DEFAULT_OPTED_OUT_ACTIVITIES: Set<Class<*>> = setOf()

//for javascript
const val JAVASCRIPT_CONFIG_DEFAULT_STATE_JAVASCRIPT_USAGE = true

//for storage encryption
const val STORAGE_SECURITY_CONFIG_DEFAULT_STATE_STORAGE_ENCRYPTION = false

//for network encryption
const val NETWORK_DATA_SECURITY_CONFIG_DEFAULT_DATA_ENCRYPTION_STATE = false

//for network jwt
const val NETWORK_AUTHORIZATION_CONFIG_DEFAULT_JWT_STATE = false

//for user registration
const val USER_REGISTRATION_CONFIG_DEFAULT_USER_REGISTRATION_STATE = false

//for tracking package name
const val TRACKING_CONFIG_DEFAULT_PACKAGE_NAME_FILTERING_STATE = false
/**
 * Empty by default; a plain val for the same reason as the other set defaults.
 */
val TRACKING_CONFIG_WHITE_LISTED_PACKAGES: Set<String> = emptySet()

const val NETWORK_REQUEST_DEFAULT_CONNECTION_CACHE_CONFIG = true
const val INAPP_CONFIG_DEFAULT_ADDITIONAL_ACTIVITY_STATE = false
const val NOTIFICATION_CONFIG_DEFAULT_DIRECT_POSTING = false
