/*
 * Builds the query parameters, device attributes and identifier JSON that go out with data syncs,
 * and derives sync settings from a map of SDK instances. Most helpers read per-instance state
 * through the repository from CoreInstanceProvider, so their output follows the stored opt-out
 * flags and device-identifier tracking preferences at call time. The sync helpers fold settings
 * across the map: on/off checks combine with AND or OR, and intervals take the largest value
 * found. Attribute helpers sort values into AttributeType or DataTypes. getDeviceId keeps its
 * hashed result in GlobalCache, so the MediaDrm lookup runs again only while no value has been
 * stored.
 */
package com.moengage.core.internal.data

import android.content.Context
import android.location.Location
import android.media.MediaDrm
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.ads.getAdvertisementInfo
import com.moengage.core.internal.data.reports.SYNC_TYPE_APP_BACKGROUND_SYNC
import com.moengage.core.internal.data.reports.SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.AttributeType
import com.moengage.core.internal.model.DataTypes
import com.moengage.core.internal.model.DevicePreferences
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.PushTokens
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.entity.DataPointEntity
import com.moengage.core.internal.model.reports.SdkIdentifiers
import com.moengage.core.internal.notifier.state.STATE_EXTRA_PREVIOUS_USER_IDENTITIES
import com.moengage.core.internal.notifier.state.STATE_EXTRA_USER_IDENTITIES
import com.moengage.core.internal.notifier.state.STATE_EXTRA_USER_UNIQUE_ID
import com.moengage.core.internal.notifier.state.State
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.JsonBuilder
import com.moengage.core.internal.utils.getAndroidId
import com.moengage.core.internal.utils.getDefaultParams
import com.moengage.core.model.GeoLocation
import com.moengage.core.model.IntegrationPartner
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.math.max

internal const val ATTR_MOE_USER_ID = "moe_user_id"

internal const val ATTR_SEGMENT_ID = "segment_id"

internal const val ATTR_USER_IDENTITY = "user_identities"

internal const val ATTR_PREVIOUS_USER_IDENTITY = "previous_identities"

internal const val ATTR_M_PARTICLE_ID = "m_particle_id"

internal const val PARAM_DEVICE_UNIQUE_ID = "device_unique_id"

private const val TAG = "Core_DataUtils"

private const val PARAM_MANUFACTURER = "manufacturer"

internal fun getQueryParams(
    context: Context,
    sdkInstance: SdkInstance,
    devicePreferences: DevicePreferences,
    pushTokens: PushTokens
): JSONObject {
    // Starts from the default parameters and then adds keys one by one; optional values are left
    // out rather than sent blank.
    val builder = getDefaultParams(context, sdkInstance)
    val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
    builder.putString("device_tz", TimeZone.getDefault().id)
    // Blank tokens are skipped, so a device with no OEM token sends only push_id, or neither key
    // when both are blank.
    if (pushTokens.fcmToken.isNotBlank())
        builder.putString("push_id", pushTokens.fcmToken)
    if (pushTokens.oemToken.isNotBlank())
        builder.putString("mi_push_id", pushTokens.oemToken)
    val deviceIdentifierPreference = repository.getDeviceIdentifierTrackingState()
    // While the user is opted out of data tracking, android_id and moe_gaid are never added; the
    // device, OS, network and manufacturer keys below are written either way.
    if (!devicePreferences.isDataTrackingOptedOut) {
        if (deviceIdentifierPreference.isAndroidIdTrackingEnabled) {
            val androidID = getAndroidId(context)
            if (!androidID.isNullOrBlank()) {
                builder.putString("android_id", androidID)
            }
        }
        if (deviceIdentifierPreference.isAdIdTrackingEnabled) {
            // The stored GAID comes first, and the advertising info lookup runs only when it is
            // blank. If both are blank, moe_gaid is left out.
            var gaid = repository.getGaid()
            if (gaid.isBlank()) {
                gaid = getAdvertisementInfo(context)?.advertisingId ?: ""
            }
            if (gaid.isNotBlank()) {
                builder.putString("moe_gaid", gaid)
            }
        }
    }
    builder.putString("os_ver", Build.VERSION.SDK_INT.toString())
    builder.putString("model", Build.MODEL)
    builder.putString("app_version_name", GlobalCache.getAppMeta(context).versionName)
    val networkType = CoreUtils.getNetworkType(context)
    if (!networkType.isNullOrBlank()) {
        builder.putString("networkType", networkType)
    }
    // mi_push_region is written only when the repository returns a non-null region.
    repository.getMiRegion()?.let {
        builder.putString("mi_push_region", it)
    }
    // This key depends only on the device-id tracking preference. getDeviceId returns null when
    // the DRM lookup fails, and then the key is left out.
    if (deviceIdentifierPreference.isDeviceIdTrackingEnabled) {
        val deviceId = getDeviceId()
        if (deviceId != null) {
            builder.putString("moe_drm_id", deviceId)
        }
    }
    builder.putString(PARAM_MANUFACTURER, CoreUtils.deviceManufacturer())
    // Written every time with whatever the repository holds.
    builder.putString(PARAM_DEVICE_UNIQUE_ID, repository.getDeviceUniqueId())
    return builder.build()
}

/**
 * Collects device attributes into a JSON object, gated first by init config and opt-out and then
 * by each identifier tracking preference.
 */
internal fun getDeviceInfo(context: Context, sdkInstance: SdkInstance): JSONObject {
    val deviceInfo = JsonBuilder()
    val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
    // If device attribute tracking is off in init config or the user has opted out, an empty
    // object is returned and nothing is read from the device.
    if (!sdkInstance.initConfig.trackingOptOut.isDeviceAttributeTrackingEnabled ||
        repository.getDevicePreferences().isDataTrackingOptedOut
    ) {
        return deviceInfo.build()
    }
    deviceInfo.putString("OS_VERSION", Build.VERSION.RELEASE)
        .putInt("OS_API_LEVEL", Build.VERSION.SDK_INT)
        .putString("DEVICE", Build.DEVICE)
        .putString("MODEL", Build.MODEL)
        .putString("PRODUCT", Build.PRODUCT)
        .putString("MANUFACTURER", Build.MANUFACTURER)

    // The carrier is added only when carrier tracking is enabled and the operator name is non-null
    // and not blank.
    if (sdkInstance.initConfig.trackingOptOut.isCarrierTrackingEnabled) {
        CoreUtils.getOperatorName(context)?.also {
            if (it.isNotBlank()) {
                deviceInfo.putString("CARRIER", it)
            }
        }
    }

    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val metrics = DisplayMetrics()
    // Screen metrics come from the default display of the window manager; WIDTH and HEIGHT are in
    // pixels.
    windowManager.defaultDisplay.getMetrics(metrics)
    deviceInfo.putInt("DENSITYDPI", metrics.densityDpi)
        .putInt("WIDTH", metrics.widthPixels)
        .putInt("HEIGHT", metrics.heightPixels)

    val deviceIdentifierPreference = repository.getDeviceIdentifierTrackingState()
    // Unlike getQueryParams, the GAID here always comes from a fresh advertising info lookup, not
    // from the repository, and MOE_ISLAT is written with it.
    if (deviceIdentifierPreference.isAdIdTrackingEnabled) {
        val advertisementInfo = getAdvertisementInfo(context)
        if (advertisementInfo != null) {
            deviceInfo.putString("MOE_GAID", advertisementInfo.advertisingId)
                .putInt("MOE_ISLAT", advertisementInfo.limitAdTrackingEnabled)
        }
    }
    if (deviceIdentifierPreference.isAndroidIdTrackingEnabled) {
        val deviceId = getAndroidId(context)
        if (!deviceId.isNullOrBlank()) {
            deviceInfo.putString("DEVICE_ID", deviceId)
        }
    }
    return deviceInfo.build()
}

@Throws(JSONException::class)
internal fun attributeToJson(attribute: Attribute): JSONObject {
    // Gives a one-key object such as {"age": 30}; org.json's put throws JSONException for a NaN or
    // infinite double value.
    return JSONObject().also { it.put(attribute.name, attribute.value) }
}

internal fun isDataTrackingEnabled(context: Context, sdkInstance: SdkInstance): Boolean {
    val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
    // All four checks must pass. A remote app disable, an SDK disable, an opt-out or disabled
    // storage each turns tracking off.
    return sdkInstance.remoteConfig.isAppEnabled && repository.isSdkEnabled() &&
        repository.getDevicePreferences().isDataTrackingOptedOut.not() &&
        CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)
}

internal fun attributeType(attribute: Any): AttributeType {
    // A Date maps to TIMESTAMP, an Android Location or a GeoLocation maps to LOCATION, and
    // anything else, strings and numbers included, is GENERAL.
    return when (attribute) {
        is Date -> {
            AttributeType.TIMESTAMP
        }

        is Location, is GeoLocation -> {
            AttributeType.LOCATION
        }

        else -> AttributeType.GENERAL
    }
}

@WorkerThread
internal fun writeDataPointToStorage(context: Context, event: Event, sdkInstance: SdkInstance) {
    // Two guards run before the write. Storage must be enabled for the instance, and no user
    // deletion may be running, so that no event is stored for data being deleted.
    if (!CoreInternalHelper.isStorageAndAPICallEnabled(context, sdkInstance)) {
        sdkInstance.logger.log {
            "$TAG writeDataPointToStorage(): isStorageAndAPICallEnabled: false"
        }
        return
    }
    if (CoreInstanceProvider.getUserDeletionHandlerForInstance(sdkInstance).deletionInProgress) {
        sdkInstance.logger.log {
            "$TAG writeDataPointToStorage(): User Deletion is in progress, Cannot Write Data Point To Storage"
        }
        return
    }
    // The entity carries the event's time and its data point payload; the repository stores it in
    // the event queue.
    val dataPoint = DataPointEntity(-1, event.time, event.dataPoint)
    CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).addEvent(dataPoint)
}

/**
 * Every instance must enable background sync, and the loop returns false at the first one that
 * doesn't. An empty map gives true.
 */
internal fun isBackgroundDataSyncEnabled(sdkInstances: Map<String, SdkInstance>): Boolean {
    var isSyncEnabled = true
    sdkInstances.forEach {
        isSyncEnabled = isSyncEnabled && it.value.initConfig.dataSync.isBackgroundSyncEnabled
        if (!isSyncEnabled) return false
    }
    return isSyncEnabled
}

/**
 * Needs both the local periodic sync flag and the remote periodic flush flag on every instance.
 * For example, one instance with remote flush off makes the result false. An empty map gives true.
 */
internal fun isPeriodicSyncEnabled(sdkInstances: Map<String, SdkInstance>): Boolean {
    var isSyncEnabled = true
    sdkInstances.forEach {
        isSyncEnabled = isSyncEnabled &&
            it.value.initConfig.dataSync.isPeriodicSyncEnabled && it.value.remoteConfig.dataTrackingConfig.isPeriodicFlushEnabled
    }
    return isSyncEnabled
}

/**
 * Each instance contributes the larger of its local and remote interval, and the result is the
 * largest of those. For example, A(900, 1200) and B(600, 1800) give 1800. An empty map gives 0.
 */
internal fun getPeriodicSyncInterval(sdkInstances: Map<String, SdkInstance>): Long {
    var syncInterval = 0L
    sdkInstances.forEach {
        val interval = max(
            it.value.initConfig.dataSync.periodicSyncInterval,
            it.value.remoteConfig.dataTrackingConfig.periodicFlushTime
        )
        syncInterval = max(syncInterval, interval)
    }
    Logger.print { "$TAG getPeriodicSyncInterval() : Sync Interval: $syncInterval" }
    return syncInterval
}

internal fun getBackgroundSyncInterval(
    sdkInstances: Map<String, SdkInstance>,
    syncType: String,
): Long {
    var syncInterval = 0L
    sdkInstances.forEach {
        // Only the background-mode periodic sync type reads the background-mode interval; every
        // other sync type uses the retry interval. The largest value across instances wins, and an
        // empty map gives 0.
        val interval = if (syncType == SYNC_TYPE_BACKGROUND_MODE_PERIODIC_SYNC) {
            it.value.remoteConfig.dataTrackingConfig.backgroundModeDataSyncInterval
        } else {
            it.value.remoteConfig.dataTrackingConfig.dataSyncRetryInterval
        }
        syncInterval = max(syncInterval, interval)
    }
    Logger.print { "$TAG getBackgroundSyncInterval() : Sync Interval: $syncInterval" }
    return syncInterval
}

internal fun identifierJson(
    identifiers: SdkIdentifiers,
    integrationPartner: IntegrationPartner?,
): JSONObject {
    val identifiersJson = JSONObject()
    // The user id is added only when it is non-null and not blank.
    if (identifiers.userAttributeUniqueId.isNullOrBlank().not()) {
        identifiersJson.put(ATTR_MOE_USER_ID, identifiers.userAttributeUniqueId)
    }
    // The partner id is written under a key chosen by the partner. Partners other than the two
    // listed, or a null partner, add nothing.
    if (identifiers.partnerIntegrationUniqueId.isNullOrBlank().not() &&
        integrationPartner != null
    ) {
        when (integrationPartner) {
            IntegrationPartner.SEGMENT ->
                identifiersJson.put(
                    ATTR_SEGMENT_ID,
                    identifiers.partnerIntegrationUniqueId
                )

            IntegrationPartner.M_PARTICLE ->
                identifiersJson.put(
                    ATTR_M_PARTICLE_ID,
                    identifiers.partnerIntegrationUniqueId
                )

            else ->
                Unit
        }
    }
    // The stored identity strings are parsed back into objects; JSONObject(String) throws
    // JSONException if the text is not a valid JSON object.
    identifiers.identity?.also {
        identifiersJson.put(ATTR_USER_IDENTITY, JSONObject(it))
    }
    identifiers.previousIdentity?.also {
        identifiersJson.put(ATTR_PREVIOUS_USER_IDENTITY, JSONObject(it))
    }
    return identifiersJson
}

internal fun devicePreferencesJson(preferences: DevicePreferences): JSONObject {
    val preferencesJson = JSONObject()
    // Only an opted-out preference produces a key, so the value written is always false. When the
    // user is not opted out, the object is empty.
    if (!preferences.isDataTrackingOptedOut) {
        return preferencesJson
    }
    preferencesJson.put(CoreConstants.REQUEST_ATTR_DATA_TRACKING_PREFERENCE, !preferences.isDataTrackingOptedOut)
    return preferencesJson
}

internal fun getDeviceId(): String? {
    // A cached non-blank id returns at once and skips MediaDrm entirely.
    val drmId = GlobalCache.deviceUniqueId
    if (!drmId.isNullOrBlank()) {
        return drmId
    }
    val widevineId = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
    var wvDrm: MediaDrm? = null
    return try {
        // Any failure from construction to hashing is caught below, and the method returns null
        // instead of throwing.
        wvDrm = MediaDrm(widevineId)
        val deviceUniqueId = wvDrm.getPropertyByteArray("deviceUniqueId")
        val md = MessageDigest.getInstance("SHA-256")
        md.update(deviceUniqueId)
        // Each byte is formatted as two lowercase hex digits, with negative bytes shown unsigned,
        // so the 32-byte SHA-256 digest becomes a 64-character string. That string is cached
        // before it is returned.
        md.digest().joinToString("") { String.format("%02x", it) }.also {
            GlobalCache.deviceUniqueId = it
            Logger.print { "$TAG getDeviceId() : $it" }
        }
    } catch (t: Throwable) {
        Logger.print(LogLevel.ERROR, t) { "$TAG getDeviceId() : " }
        null
    } finally {
        try {
            // close() is used from API 28 and release() before that. Errors during cleanup are
            // only logged, so the hash or the null result stands.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                wvDrm?.close()
            } else {
                wvDrm?.release()
            }
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG getDeviceId() : " }
        }
    }
}

internal fun isAcceptedArray(attributeValue: Any): Boolean {
    // Accepts primitive arrays of int, short, double, float or long, or object arrays of the types
    // checked below.
    return isAcceptedPrimitiveArray(attributeValue) || isAcceptedNonPrimitiveArray(attributeValue)
}

internal fun isAcceptedPrimitiveArray(attributeValue: Any): Boolean {
    return attributeValue is IntArray || attributeValue is ShortArray || attributeValue is DoubleArray || attributeValue is FloatArray ||
        attributeValue is LongArray
}

internal fun isAcceptedNonPrimitiveArray(attributeValue: Any): Boolean {
    // The decision rests on the array's runtime component type, not its contents. arrayOf("a") is
    // a String array and passes, while arrayOf<Any>("a") has component type Object and fails.
    if (attributeValue !is Array<*>) {
        return false
    }
    return attributeValue.isArrayOf<String>() ||
        attributeValue.isArrayOf<Int>() ||
        attributeValue.isArrayOf<Float>() ||
        attributeValue.isArrayOf<Short>() ||
        attributeValue.isArrayOf<Long>() ||
        attributeValue.isArrayOf<Double>() ||
        attributeValue.isArrayOf<JSONObject>()
}

@Suppress("TooGenericExceptionCaught")
internal inline fun <reified T : Any> Array<*>.isArrayOf(): Boolean {
    return try {
        // checks whether the array's component type can be assigned to T
        T::class.javaObjectType.isAssignableFrom(this::class.java.componentType)
    } catch (t: Throwable) {
        Logger.print(LogLevel.ERROR, t) { "$TAG isArrayOf() : " }
        false
    }
}

internal fun shouldAuthenticateRequestForBackgroundSync(syncType: String): Boolean {
    // Only the app background sync type needs an authenticated request; any other string gives
    // false.
    return syncType == SYNC_TYPE_APP_BACKGROUND_SYNC
}

internal fun calculateSize(data: String): Int {
    // Counts UTF-8 bytes, not characters. For example, "é" is one character but gives 2.
    return data.encodeToByteArray().size
}

internal fun isInstantAppCloseSyncEnabled(sdkInstances: Map<String, SdkInstance>): Boolean {
    // True as soon as any one instance enables instant app-close sync. An empty map gives false.
    var isInstantAppCloseSyncEnabled = false
    sdkInstances.forEach {
        if (it.value.remoteConfig.dataTrackingConfig.isInstantAppCloseSyncEnabled) {
            isInstantAppCloseSyncEnabled = true
            return@forEach
        }
    }
    return isInstantAppCloseSyncEnabled
}

internal fun getAppCloseSyncInterval(sdkInstances: Map<String, SdkInstance>): Long {
    // The result never falls below 3. For example, remote intervals of 2 and 5 give 5, and all
    // values under 3 give 3.
    var appCloseSyncInterval = 3L
    sdkInstances.forEach {
        appCloseSyncInterval = max(
            appCloseSyncInterval,
            it.value.remoteConfig.dataTrackingConfig.delayedAppCloseSyncInterval
        )
    }
    return appCloseSyncInterval
}

internal fun getDataType(value: Any): DataTypes {
    // Types are checked in order. Anything not matched falls to the array check, and whatever is
    // not an accepted array, including a String, becomes STRING.
    return when (value) {
        is Int -> DataTypes.INTEGER
        is Double -> DataTypes.DOUBLE
        is Long -> DataTypes.LONG
        is Boolean -> DataTypes.BOOLEAN
        is Float -> DataTypes.FLOAT
        is JSONArray -> DataTypes.JSON_ARRAY
        is JSONObject -> DataTypes.JSON_OBJECT
        else -> if (isAcceptedArray(value)) DataTypes.ARRAY else DataTypes.STRING
    }
}

internal fun getIdentityJson(
    uid: String?,
    identity: Map<String, String>?,
    previousIdentity: Map<String, String>?
): JsonObject {
    // A null map gives no key, while an empty map gives an empty object under that key.
    val identityJson = if (identity != null) {
        buildJsonObject {
            identity.forEach {
                put(it.key, JsonPrimitive(it.value))
            }
        }
    } else {
        null
    }
    val previousIdentityObject = if (previousIdentity != null) {
        buildJsonObject {
            previousIdentity.forEach {
                put(it.key, JsonPrimitive(it.value))
            }
        }
    } else {
        null
    }

    // Keys are written only for the non-null parts, so all-null input gives {}.
    return buildJsonObject {
        uid?.let { put(CoreConstants.UNIQUE_USER_IDENTIFIER, JsonPrimitive(it)) }
        identityJson?.let { put(ATTR_USER_IDENTITY, it) }
        previousIdentityObject?.let { put(ATTR_PREVIOUS_USER_IDENTITY, it) }
    }
}

@Throws(IllegalStateException::class)
internal fun mapUserIdentifiersJson(userStateData: UserStateData): JsonObject {
    // Only identity-set, identity-updated and unique-id-set states carry identity extras; any
    // other state throws before anything is read.
    val states = arrayOf(State.USER_IDENTITY_SET, State.USER_IDENTITY_UPDATED, State.USER_UNIQUE_ID_SET)
    if (states.contains(userStateData.state).not()) {
        throw IllegalStateException("Cannot map data with ${userStateData.state} to User Identity Json")
    }
    // The uid and both identity maps are read from the state's extras and built by the same path
    // as getUserIdentityJson.
    val uid = userStateData.data.getString(STATE_EXTRA_USER_UNIQUE_ID)
    val identity = userStateData.data.getMap(STATE_EXTRA_USER_IDENTITIES)
    val previousIdentity = userStateData.data.getMap(STATE_EXTRA_PREVIOUS_USER_IDENTITIES)

    return getIdentityJson(uid, identity, previousIdentity)
}

internal fun getUserIdentityJson(
    context: Context,
    sdkInstance: SdkInstance,
): JsonObject {
    // Reads the current uid and identities through CoreInternalHelper and the previous identity
    // from the repository, then builds the same JSON shape as mapUserIdentifiersJson.
    val uid = CoreInternalHelper.getUserUniqueId(context, sdkInstance)
    val identity = CoreInternalHelper.getUserIdentities(context, sdkInstance)
    val previousIdentity = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getPreviousUserIdentity()
    return getIdentityJson(uid, identity, previousIdentity)
}

/**
 * Usage meta data is sent again whenever the version it was last synced for differs from the
 * current one.
 */
internal fun Int.shouldTrackUsageMetaData(currentVersion: Int): Boolean = this != currentVersion
