package com.moengage.core.internal.data.reports

internal const val EXTRA_SYNC_TYPE = "sync_type"

internal const val EXTRA_TRIGGER_POINT = "trigger_point"
private const val TAG_APP_CLOSE_SYNC = "TAG_APP_CLOSE_SYNC"
/**
 * Evaluates to 1200 (20 * 60).
 */
private const val APP_CLOSE_FALLBACK_SYNC_INTERVAL = 20L * 60L
