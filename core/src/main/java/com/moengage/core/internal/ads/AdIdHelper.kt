/*
 * Reads the advertising ID from Google Play services and pairs it with a limit-ad-tracking flag,
 * returning null instead of throwing on any failure.
 */
package com.moengage.core.internal.ads

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger

private const val TAG = "Core_AdIdHelper"

/**
 * getAdvertisingIdInfo blocks and rejects calls from the main thread; that rejection falls into
 * the generic catch and yields null.
 */
internal fun getAdvertisementInfo(context: Context): AdInfo? {
    return try {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        val adId = adInfo.id
        if (adId.isNullOrEmpty()) {
            null
        } else {
            // The flag is stored as an Int: 1 when ad tracking is limited, 0 otherwise.
            AdInfo(adId, if (adInfo.isLimitAdTrackingEnabled) 1 else 0)
        }
    } catch (e: GooglePlayServicesNotAvailableException) {
        Logger.print(LogLevel.ERROR) { "$TAG getAdvertisementInfo() : Play Services not available" }
        null
    } catch (e: GooglePlayServicesRepairableException) {
        Logger.print(LogLevel.ERROR) { "$TAG getAdvertisementInfo() : Play Services needs repair" }
        null
    } catch (ex: Exception) {
        Logger.print(LogLevel.ERROR, ex) { "$TAG getAdvertisementInfo() : " }
        null
    }
}
