/*
 * Holds shared string and integer constants for report syncs: sync-type names, a count limit of 2,
 * and two attribute or extras keys.
 */
package com.moengage.core.internal.data.reports

/**
 * Each sync-type constant's value matches its own name exactly.
 */
internal const val SYNC_TYPE_BACKGROUND_SYNC_RETRY = "SYNC_TYPE_BACKGROUND_SYNC_RETRY"
internal const val SYNC_TYPE_APP_BACKGROUND_SYNC = "SYNC_TYPE_APP_BACKGROUND_SYNC"
internal const val SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC =
  "SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC"
internal const val SYNC_TYPE_PERIODIC_BACKGROUND_SYNC = "SYNC_TYPE_PERIODIC_BACKGROUND_SYNC"
internal const val SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC =
  "SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC"

/**
 * The value is 2, and it is an Int.
 */
internal const val MAX_SYNC_RETRY_COUNT = 2
internal const val ATTR_REPORT_ADD_BATCH_NUMBER = "b_num"

internal const val EXTRAS_ATTEMPT_COUNT = "ATTEMPT_COUNT"
