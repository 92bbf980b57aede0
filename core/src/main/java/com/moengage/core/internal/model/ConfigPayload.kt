package com.moengage.core.internal.model

/**
 * Keys of the config response. They must match the server's field names exactly, because renaming
 * a value here makes that field unreadable.
 */
private const val RESPONSE_ATTR_APP_STATE = "a_s"
private const val RESPONSE_ATTR_IN_APP_STATE = "i_s"
private const val RESPONSE_ATTR_GEO_STATE = "g_s"
private const val RESPONSE_ATTR_PUSH_AMP_STATE = "in_s"
private const val RESPONSE_ATTR_REAL_TIME_TRIGGER_STATE = "d_t"
private const val RESPONSE_ATTR_PERIODIC_FLUSH_STATE = "p_f_s"
private const val RESPONSE_ATTR_REMOTE_LOGGING_STATUS = "s_log"
private const val RESPONSE_ATTR_CARDS_STATUS = "c_s"
private const val RESPONSE_ATTR_IN_APP_STATS_LOGGER_STATUS = "in_st_s"
/**
 * Internal rather than private so that code outside this file can look up this key in the same
 * response.
 */
internal const val RESPONSE_ATTR_REMOTE_CONFIG_CONDITION_EVALUATOR_KMM_MODULE_STATE = "ce_kmm"

/**
 * Keys for intervals, counts and device-maker lists in the response.
 */
private const val RESPONSE_ATTR_DATA_SYNC_RETRY_INTERVAL = "d_s_r_i"
private const val RESPONSE_ATTR_PERIODIC_FLUSH_TIME = "p_f_t"
private const val RESPONSE_ATTR_EVENT_SYNC_COUNT = "e_b_c"
private const val RESPONSE_ATTR_PUSH_AMP_SYNC_DELAY = "m_s_t"
private const val RESPONSE_ATTR_PUSH_TEMPLATE_WHITELISTED_OEMS = "pt_w_o"
private const val RESPONSE_ATTR_PUSH_GIF_BLACKLISTED_OEMS = "pg_b_o"

/**
 * Keys for event and user-attribute lists and the unique id pattern.
 */
private const val RESPONSE_ATTR_BLACKLIST_EVENT = "b_e"
private const val RESPONSE_ATTR_FLUSH_EVENTS = "f_e"
private const val RESPONSE_ATTR_USER_ATTRIBUTE_CACHING_TIME = "u_a_c_t"
private const val RESPONSE_ATTR_BLOCKED_UNIQUE_ID_REGEX = "b_uid_r"
private const val RESPONSE_ATTR_BLACKLISTED_USER_ATTRIBUTES = "b_ua"
private const val RESPONSE_ATTR_WHITELISTED_EVENTS = "w_e"
private const val RESPONSE_ATTR_USER_IDENTIFIERS = "u_i_s"

/**
 * Minutes after a event is requested to be triggered , it will be discarded if there is no download yet
 */
private const val RESPONSE_ATTR_REAL_TIME_TRIGGER_SYNC_TIME = "dt_s_t"

/**
 * Time in seconds after which existing session will map to new session
 */
private const val RESPONSE_ATTR_SESSION_INACTIVE_TIME = "s_i_d"

/**
 * Contains extra identifier key that is being sent by the server. This is to know
 * which channels a particular traffic is coming from.
 */
private const val RESPONSE_ATTR_TRAFFIC_SOURCE_EXTRA_IDENTIFIERS = "src_ext"

/**
 * Contains the remote logging levels which have been enabled for the app id associated with the request
 */
private const val RESPONSE_ATTR_REMOTE_LOGGING_LEVEL = "log_level"

/**
 * Contains the time interval for data/event sync when the app is in the background mode
 */
private const val RESPONSE_ATTR_BACKGROUND_MODE_DATA_SYNC_INTERVAL = "b_m_d_s_i"

/**
 * This attribute contains the information about the status of zipping request body while sending
 * the request to the server.
 */
private const val RESPONSE_ATTR_GZIP_STATUS = "gzip"

/**
 * Time in seconds after which remote config will be fetched.
 */
private const val RESPONSE_ATTR_REMOTE_CONFIG_SYNC_INTERVAL = "r_c_s_i"

/**
 * Maximum number of stored batch that will be retried on adding stop current batch.
 */
private const val RESPONSE_ATTR_REMOTE_CONFIG_REPORT_ADD_MAX_BATCH_RETRY_COUNT = "r_a_b_m_r_c"

/**
 * Contains the information if the app data is to be synced when app is closed.
 */
private const val RESPONSE_ATTR_REMOTE_CONFIG_APP_CLOSE_INSTANT_SYNC = "a_c_i_s"

/**
 * Contains the time interval for delayed app data sync when the app is closed
 */
private const val RESPONSE_ATTR_REMOTE_CONFIG_APP_CLOSE_DELAYED_SYNC_INTERVAL = "a_c_d_s_i"

/**
 * Crash tracker keys: one is read as a status, the other as a cache interval.
 */
private const val RESPONSE_ATTR_CRASH_TRACKER_STATUS = "cr_trk"
private const val RESPONSE_ATTR_CRASH_TRACKER_CACHE_INTERVAL = "cr_c_t"
