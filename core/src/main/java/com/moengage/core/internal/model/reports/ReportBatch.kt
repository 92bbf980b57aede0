package com.moengage.core.internal.model.reports

import com.moengage.core.internal.model.database.entity.DataPointEntity

/**
 * @suppress
 */
internal class ReportBatch(
    val dataPoints: List<DataPointEntity>,
    val batchMeta: ReportBatchMeta,
    val sdkIdentifiers: SdkIdentifiers
)
