/*
 * Pairs a platform job's parameters with whether it needs rescheduling.
 */
package com.moengage.core.internal.model

import android.app.job.JobParameters

class JobMeta(
    val jobParameters: JobParameters,
    val isRescheduleRequired: Boolean
)
