package com.moengage.core.internal.model.reports

import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint

/**
 * Meta data describing the sync type and its trigger point.
 *
 * @suppress
 */
internal data class SyncMeta(
    val syncInterval: Long,
    val syncType: String,
    val triggerPoint: ReportSyncTriggerPoint,
    val extras: Map<String, Any> = mapOf()
)
