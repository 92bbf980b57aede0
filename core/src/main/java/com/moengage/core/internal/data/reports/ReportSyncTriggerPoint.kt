/*
 * Lists the events that can start a report sync, and gives each one a short code string in type.
 * All eighteen codes are different. Related triggers get separate codes, for example a_bg, a_bg_pf
 * and a_bg_fbk.
 */
package com.moengage.core.internal.data.reports

/**
 * type is the only per-constant data. Keep a new constant's code unlike every existing one, so
 * that codes can still tell trigger points apart.
 */
internal enum class ReportSyncTriggerPoint(val type: String) {
  APP_BACKGROUND(type = "a_bg"),

  BACKGROUND_SYNC_RETRY(type = "bg_s_ret"),

  PUSH_NOTIFICATION_DEEPLINK(type = "pn_deeplink"),

  PUSH_NOTIFICATION_SYNC_DATA(type = "pn_sync"),

  APP_FOREGROUND_PERIODIC_FLUSH(type = "a_fg_pf"),

  EVENT_TRIGGERED_DATA_FLUSH(type = "e_t_e_f"),

  APP_BACKGROUND_PERIODIC_FLUSH(type = "a_bg_pf"),

  EVENT_BATCH_COUNT_LIMIT_REACHED(type = "b_c_l"),

  SET_USER_ATTRIBUTE_UNIQUE_ID(type = "u_a_uid"),

  FORCE_LOGOUT(type = "force_logout"),

  SYNC_INTERACTION_DATA_METHOD_TRIGGERED(type = "s_i_d_m_t"),

  USER_SESSION_EXPIRED(type = "ses_exp"),

  USER_LOGOUT(type = "user_logout"),

  DELETE_USER(type = "del_user"),

  UN_REGISTER_USER(type = "unreg_user"),

  APP_OPEN(type = "a_open"),

  APP_BACKGROUND_FALLBACK(type = "a_bg_fbk"),

  USER_IDENTIFIER_SET_OR_UPDATE(type = "u_id_set_update")
}
