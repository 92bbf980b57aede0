/*
 * Top-level helpers that read app and device facts from the Android context and build the common
 * parameters attached to SDK requests. getDefaultParams combines cached platform and app metadata
 * from GlobalCache, the current user id from the per-instance repository and the version number
 * from CoreUtils. CoreUtils in turn forwards some of its own calls to these functions.
 */
package com.moengage.core.internal.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.Settings
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.AccountMeta
import java.util.TimeZone

/**
 * The account meta carries only the instance id.
 */
internal fun accountMetaForInstance(sdkInstance: SdkInstance): AccountMeta =
    AccountMeta(sdkInstance.instanceMeta.instanceId)

/**
 * True when the application is built debuggable.
 */
internal fun isDebugBuild(context: Context): Boolean =
    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

/**
 * A blank Android ID is turned into null, so callers check only for null.
 */
internal fun getAndroidId(context: Context): String? =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotBlank() }

/**
 * The parameters every request carries: platform, workspace, versions, user id and device time.
 */
internal fun getDefaultParams(context: Context, sdkInstance: SdkInstance): JsonBuilder {
    val platformInfo = GlobalCache.getPlatformInfo(context)
    // The clock is read once, so the timestamp and the time zone offset describe the same instant.
    // The offset is in milliseconds and includes daylight saving in effect then.
    val currentTime = currentMillis()
    val builder = JsonBuilder()
        .putString(CoreConstants.GENERIC_PARAM_V2_KEY_OS, platformInfo.platformType)
        .putString(CoreConstants.GENERIC_PARAM_V2_KEY_APP_ID, sdkInstance.initConfig.appId)
        .putString(CoreConstants.GENERIC_PARAM_V2_KEY_SDK_VERSION, CoreUtils.getSdkVersion().toString())
        .putString(
            CoreConstants.GENERIC_PARAM_V2_KEY_UUID,
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getCurrentUserId()
        )
        .putString(CoreConstants.GENERIC_PARAM_V2_KEY_TIMESTAMP, currentTime.toString())
        .putString(
            CoreConstants.GENERIC_PARAM_V2_KEY_TIMEZONE_OFFSET,
            TimeZone.getDefault().getOffset(currentTime).toString()
        )
        .putString(
            CoreConstants.GENERIC_PARAM_V2_KEY_APP_VERSION,
            GlobalCache.getAppMeta(context).versionCode.toString()
        )
    // osType is optional. When it is null the key is left out rather than written as null.
    platformInfo.osType?.let { builder.putString(CoreConstants.GENERIC_PARAM_KEY_OS_TYPE, it) }
    return builder
}
