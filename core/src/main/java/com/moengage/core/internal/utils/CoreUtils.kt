/*
 * Static helpers that answer questions about the SDK build, the running app, the device and the
 * current thread. Most get their answer from an Android system service, the package manager,
 * GlobalState or the per-instance repository that CoreInstanceProvider returns. Every method is
 * @JvmStatic, so Java callers reach it without the object instance. Several forward to top-level
 * functions of the same package. The object holds no fields, so each result is read afresh on
 * every call.
 */
package com.moengage.core.internal.utils

import android.Manifest
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.core.app.NotificationManagerCompat
import com.moengage.core.BuildConfig
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.global.GlobalResources
import com.moengage.core.internal.global.GlobalState
import com.moengage.core.internal.model.AppMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.AccountMeta
import com.moengage.core.model.PlatformInfo
import com.moengage.core.model.environment.MoEngageEnvironment
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

internal object CoreUtils {

    /**
     * The SDK version as a number: major * 10000 + minor * 100 + patch, so 7.5.2 is 70502.
     */
    @JvmStatic
    fun getSdkVersion(): Int {
        // Only the first three dot-separated parts count, and a part that is not a number counts
        // as 0. For example, "7.5.2-beta" folds 0 → 7 → 705 → 70500. A two-part version such as
        // "7.5" gives 705, because nothing pads the missing part.
        return BuildConfig.MOENGAGE_CORE_VERSION.split('.')
            .take(3)
            .fold(0) { version, part -> version * 100 + (part.toIntOrNull() ?: 0) }
    }

    /**
     * The fully qualified name is needed because this member has the same name, so an unqualified
     * call would resolve to itself and recurse. The same holds for deviceManufacturer and
     * isDebugBuild below.
     */
    @JvmStatic
    fun accountMetaForInstance(sdkInstance: SdkInstance): AccountMeta =
        com.moengage.core.internal.utils.accountMetaForInstance(sdkInstance)

    /**
     * With user registration off every user counts as registered.
     */
    @JvmStatic
    fun isUserRegistered(context: Context, sdkInstance: SdkInstance): Boolean {
        // The check short-circuits, so the repository is not touched when registration is
        // disabled.
        return !sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled ||
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).isUserRegistered()
    }

    /**
     * The status is fetched from the repository on each call and is not cached here.
     */
    @JvmStatic
    fun isSdkEnabled(context: Context, sdkInstance: SdkInstance): Boolean =
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getSdkStatus().isEnabled

    @JvmStatic
    fun postOnMainThread(block: () -> Unit) {
        GlobalResources.mainThread.post { block() }
    }

    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /**
     * The given context is used when it has no application context.
     */
    @JvmStatic
    fun getApplicationContext(context: Context): Context = context.applicationContext ?: context

    @JvmStatic
    fun deviceManufacturer(): String = com.moengage.core.internal.utils.deviceManufacturer()

    @JvmStatic
    fun isDebugBuild(context: Context): Boolean =
        com.moengage.core.internal.utils.isDebugBuild(context)

    /**
     * [MoEngageEnvironment.DEFAULT] follows the build type: test in debug builds, live otherwise.
     */
    @JvmStatic
    fun isTestEnvironment(environment: MoEngageEnvironment): Boolean {
        return when (environment) {
            MoEngageEnvironment.TEST -> true
            MoEngageEnvironment.LIVE -> false
            // GlobalState.isDebugBuild is read at call time, so the answer follows that flag's
            // current value.
            MoEngageEnvironment.DEFAULT -> GlobalState.isDebugBuild
        }
    }

    @JvmStatic
    fun getAppState(): String = if (GlobalState.isForeground) {
        CoreConstants.APPLICATION_STATE_FOREGROUND
    } else {
        CoreConstants.APPLICATION_STATE_BACKGROUND
    }

    @JvmStatic
    fun isIsoDate(isoString: String): Boolean {
        return try {
            // Any string that parse rejects gives false. Because parse is strict, this includes a
            // well-formed string with an impossible date such as month 13.
            ISO8601Utils.parse(isoString)
            true
        } catch (_: Throwable) {
            false
        }
    }

    @JvmStatic
    fun getSha256ForString(value: String): String {
        // Each digest byte becomes two lowercase hex digits, so the result is always 64
        // characters.
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Indents a JSON object or array; any other text is returned unchanged.
     */
    @JvmStatic
    fun formatJsonStringForLogging(jsonString: String): String {
        return try {
            // The trimmed text is used only to detect and parse JSON. Malformed JSON throws, and
            // the untrimmed original is returned.
            val trimmed = jsonString.trim()
            when {
                trimmed.startsWith("{") -> JSONObject(trimmed).toString(4)
                trimmed.startsWith("[") -> JSONArray(trimmed).toString(4)
                else -> jsonString
            }
        } catch (_: Throwable) {
            jsonString
        }
    }

    @JvmStatic
    fun getAppVersionMeta(context: Context): AppMeta {
        // A failure to find the package, such as NameNotFoundException, is not caught here and
        // reaches the caller.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // longVersionCode packs versionCodeMajor into its upper 32 bits, so toInt() keeps only
            // the lower versionCode part.
            packageInfo.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        }
        // A null versionName is stored as an empty string.
        return AppMeta(packageInfo.versionName ?: "", versionCode)
    }

    @JvmStatic
    fun getPlatformInfoMeta(context: Context): PlatformInfo {
        // When the service is unavailable the safe call yields null, which is not the television
        // mode, so the device is reported as plain Android.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?
        if (uiModeManager?.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            return PlatformInfo(CoreConstants.PLATFORM_VALUE_ANDROID)
        }
        // Television devices are split further by the presence of a system feature.
        val osType = if (context.packageManager.hasSystemFeature(CoreConstants.FIRE_TV_IDENTIFIER)) {
            CoreConstants.OS_TYPE_FIRE_TV
        } else {
            CoreConstants.OS_TYPE_ANDROID_TV
        }
        return PlatformInfo(CoreConstants.PLATFORM_VALUE_TV, osType)
    }

    /**
     * Returns "wifi", "cellular" or "ethernet", or null without network or without the
     * ACCESS_NETWORK_STATE permission.
     */
    @JvmStatic
    fun getNetworkType(context: Context): String? {
        // When the permission is missing the method returns null instead of letting the system
        // call throw.
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return null
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return null
        val capabilities = connectivityManager.getNetworkCapabilities(
            connectivityManager.activeNetwork
        ) ?: return null
        // The order of the checks matters: a network with several transports reports the first
        // match, with wifi ahead of cellular and ethernet.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> null
        }
    }

    @JvmStatic
    fun getOperatorName(context: Context): String? {
        // A blank operator name is returned as null, so callers only have to handle one empty
        // case.
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return telephonyManager?.networkOperatorName?.takeIf { it.isNotBlank() }
    }

    @JvmStatic
    fun isNotificationEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
