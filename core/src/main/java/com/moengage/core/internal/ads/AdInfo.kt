package com.moengage.core.internal.ads

/**
 * The advertising id and whether the user limited ad tracking (1) or not (0).
 */
internal data class AdInfo(val advertisingId: String, val limitAdTrackingEnabled: Int)
