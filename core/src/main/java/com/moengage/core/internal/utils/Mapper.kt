/*
 * Maps SDK status and the Android ID tracking preference to and from JSON objects under fixed
 * keys.
 */
package com.moengage.core.internal.utils

import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkStatus
import org.json.JSONObject

private const val TAG = "Core_Mapper"

private const val SDK_STATUS_IS_SDK_ENABLED = "isSdkEnabled"

private const val ANDROID_ID_TRACKING_PREFERENCE = "isAndroidIdTrackingEnabled"

fun sdkStatusToJson(status: SdkStatus): JSONObject {
    val jsonObject = JSONObject()
    try {
        // If the put fails the empty object is returned, which sdkStatusFromJson reads back as
        // enabled.
        jsonObject.put(SDK_STATUS_IS_SDK_ENABLED, status.isEnabled)
    } catch (e: Exception) {
        Logger.print(LogLevel.ERROR, e) { "$TAG featureStatusToJson() : " }
    }
    return jsonObject
}

fun sdkStatusFromJson(json: JSONObject): SdkStatus {
    return try {
        // A missing key, or a value that is neither boolean nor a true/false string, reads as
        // enabled, as does any exception.
        SdkStatus(isEnabled = json.optBoolean(SDK_STATUS_IS_SDK_ENABLED, true))
    } catch (e: Exception) {
        Logger.print(LogLevel.ERROR, e) { "$TAG fromJson() : " }
        SdkStatus(isEnabled = true)
    }
}

fun androidIdPreferenceToJson(isEnabled: Boolean): JSONObject {
    return JsonBuilder()
        .putBoolean(ANDROID_ID_TRACKING_PREFERENCE, isEnabled)
        .build()
}

fun androidIdPreferenceFromJson(json: JSONObject): Boolean {
    // Tracking reads as off when the key is missing.
    return json.optBoolean(ANDROID_ID_TRACKING_PREFERENCE, false)
}
