/*
 * Defines the string keys for the attributes of a configuration response as module-internal
 * compile-time constants, one per attribute. They cover on/off states, intervals and times,
 * counts, lists and a few other settings. No logic lives here. Each is a const val, so its value
 * is inlined at every use site. Two keys count as the same only when their strings match exactly.
 */
package com.moengage.core.internal.model.network.config

internal const val RESPONSE_ATTR_APP_STATE = "a_s"

internal const val RESPONSE_ATTR_IN_APP_STATE = "i_s"

internal const val RESPONSE_ATTR_GEO_STATE = "g_s"

/**
 * Differs from the in-app state key only by one letter, so the two must stay distinct strings.
 */
internal const val RESPONSE_ATTR_PUSH_AMP_STATE = "in_s"

internal const val RESPONSE_ATTR_REAL_TIME_TRIGGER_STATE = "d_t"

/**
 * Shares its prefix with the periodic flush time key below; only the last letter tells them apart.
 */
internal const val RESPONSE_ATTR_PERIODIC_FLUSH_STATE = "p_f_s"

internal const val RESPONSE_ATTR_REMOTE_LOGGING_STATUS = "s_log"

internal const val RESPONSE_ATTR_CARDS_STATUS = "c_s"

internal const val RESPONSE_ATTR_IN_APP_STATS_LOGGER_STATUS = "in_st_s"

internal const val RESPONSE_ATTR_REMOTE_CONFIG_CONDITION_EVALUATOR_KMM_MODULE_STATE = "ce_kmm"

internal const val RESPONSE_ATTR_DATA_SYNC_RETRY_INTERVAL = "d_s_r_i"

internal const val RESPONSE_ATTR_PERIODIC_FLUSH_TIME = "p_f_t"

internal const val RESPONSE_ATTR_EVENT_SYNC_COUNT = "e_b_c"

internal const val RESPONSE_ATTR_PUSH_AMP_SYNC_DELAY = "m_s_t"

internal const val RESPONSE_ATTR_PUSH_TEMPLATE_WHITELISTED_OEMS = "pt_w_o"

internal const val RESPONSE_ATTR_PUSH_GIF_BLACKLISTED_OEMS = "pg_b_o"

internal const val RESPONSE_ATTR_BLACKLIST_EVENT = "b_e"

internal const val RESPONSE_ATTR_FLUSH_EVENTS = "f_e"

internal const val RESPONSE_ATTR_USER_ATTRIBUTE_CACHING_TIME = "u_a_c_t"

internal const val RESPONSE_ATTR_BLOCKED_UNIQUE_ID_REGEX = "b_uid_r"

internal const val RESPONSE_ATTR_BLACKLISTED_USER_ATTRIBUTES = "b_ua"

internal const val RESPONSE_ATTR_WHITELISTED_EVENTS = "w_e"

internal const val RESPONSE_ATTR_USER_IDENTIFIERS = "u_i_s"

internal const val RESPONSE_ATTR_REAL_TIME_TRIGGER_SYNC_TIME = "dt_s_t"

internal const val RESPONSE_ATTR_SESSION_INACTIVE_TIME = "s_i_d"

internal const val RESPONSE_ATTR_TRAFFIC_SOURCE_EXTRA_IDENTIFIERS = "src_ext"

internal const val RESPONSE_ATTR_REMOTE_LOGGING_LEVEL = "log_level"

internal const val RESPONSE_ATTR_BACKGROUND_MODE_DATA_SYNC_INTERVAL = "b_m_d_s_i"

internal const val RESPONSE_ATTR_GZIP_STATUS = "gzip"

internal const val RESPONSE_ATTR_REMOTE_CONFIG_SYNC_INTERVAL = "r_c_s_i"

/**
 * The value sits on the next line only because of line length; the key is the single literal shown
 * there.
 */
internal const val RESPONSE_ATTR_REMOTE_CONFIG_REPORT_ADD_MAX_BATCH_RETRY_COUNT =
    "r_a_b_m_r_c"

internal const val RESPONSE_ATTR_REMOTE_CONFIG_APP_CLOSE_INSTANT_SYNC = "a_c_i_s"

internal const val RESPONSE_ATTR_REMOTE_CONFIG_APP_CLOSE_DELAYED_SYNC_INTERVAL = "a_c_d_s_i"

internal const val RESPONSE_ATTR_CRASH_TRACKER_STATUS = "cr_trk"

internal const val RESPONSE_ATTR_CRASH_TRACKER_CACHE_INTERVAL = "cr_c_t"

internal const val RESPONSE_ATTR_ACCESSIBILITY_STATUS = "ac_s"

internal const val RESPONSE_ATTR_BLACKLISTED_DEVICE_ATTRIBUTES = "b_da"

internal const val RESPONSE_ATTR_DATA_CENTER = "dc"

/**
 * Differs from the user attribute caching time key only by its leading prefix, and the portfolio
 * blacklist key below likewise mirrors the blacklisted user attributes key.
 */
internal const val RESPONSE_ATTR_PORTFOLIO_USER_ATTRIBUTE_CACHING_TIME = "p_u_a_c_t"

internal const val RESPONSE_ATTR_PORTFOLIO_BLACKLISTED_USER_ATTRIBUTE = "p_b_ua"

internal const val RESPONSE_ATTR_PERSONALIZE_EXPERIENCE_META_SYNC_INTERVAL = "p_e_m_a_s_i"

internal const val RESPONSE_ATTR_PERSONALIZE_EXPERIENCE_CAMPAIGN_CACHE_DURATION = "p_e_c_c_d"

internal const val RESPONSE_ATTR_PERSONALIZE_EXPERIENCE_STATUS = "p_e_c_s"
