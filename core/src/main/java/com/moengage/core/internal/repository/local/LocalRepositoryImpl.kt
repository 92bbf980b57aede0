/*
 * Stores an SDK instance's local state in two places: key-value preferences for scalar and
 * JSON-encoded values (ids, tracking flags, SDK status, session, identities, push tokens), and
 * database tables for data points, batches, device attributes and the user attribute cache. Table
 * reads go through queryAll, which maps each cursor row with a MarshallingHelper function and
 * closes the cursor, while table writes take their ContentValues from the same helper. Some
 * device-attribute, usage-metadata and feature-usage calls are forwarded to a
 * DataLocalRepositoryImpl, and configuration and debug calls reach their own repositories through
 * Kotlin interface delegation. Ids created on demand are guarded by one private lock, so two
 * callers on this instance cannot both create an id for the same key.
 */
package com.moengage.core.internal.repository.local

import android.content.Context
import android.database.Cursor
import com.moengage.core.LogLevel
import com.moengage.core.internal.data.getQueryParams
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.ComplianceType
import com.moengage.core.internal.model.DeviceAttribute
import com.moengage.core.internal.model.DeviceIdentifierPreference
import com.moengage.core.internal.model.DevicePreferences
import com.moengage.core.internal.model.NetworkDataEncryptionKey
import com.moengage.core.internal.model.PushTokenType
import com.moengage.core.internal.model.PushTokens
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.model.database.QueryParams
import com.moengage.core.internal.model.database.WhereClause
import com.moengage.core.internal.model.database.entity.AttributeEntity
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.database.entity.DataPointEntity
import com.moengage.core.internal.model.database.entity.DeviceAttributeEntity
import com.moengage.core.internal.model.database.entity.analytics.UserSessionEntity
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.repository.local.common.LocalRepository
import com.moengage.core.internal.repository.local.configuration.ConfigurationLocalRepository
import com.moengage.core.internal.repository.local.configuration.ConfigurationLocalRepositoryImpl
import com.moengage.core.internal.repository.local.debug.DebugDataLocalRepository
import com.moengage.core.internal.repository.local.debug.DebugDataLocalRepositoryImpl
import com.moengage.core.internal.rest.interceptor.ENCODED_JSON_OBJECT_ENCRYPTION_KEY
import com.moengage.core.internal.rest.interceptor.ENCODED_JSON_OBJECT_ENCRYPTION_KEY_VERSION
import com.moengage.core.internal.storage.database.contract.ATTRIBUTE_CACHE_PROJECTION
import com.moengage.core.internal.storage.database.contract.PROJECTION_BATCH_DATA
import com.moengage.core.internal.storage.database.contract.PROJECTION_DATA_POINTS
import com.moengage.core.internal.storage.database.contract.PROJECTION_DEVICE_ATTRIBUTE
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_ATTRIBUTE_CACHE
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_BATCH_DATA
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_DATA_POINTS
import com.moengage.core.internal.storage.database.contract.TABLE_NAME_DEVICE_ATTRIBUTES
import com.moengage.core.internal.utils.JsonObjectBuilder
import com.moengage.core.internal.utils.androidIdPreferenceFromJson
import com.moengage.core.internal.utils.androidIdPreferenceToJson
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.getDefaultParams
import com.moengage.core.internal.utils.sdkStatusFromJson
import com.moengage.core.internal.utils.sdkStatusToJson
import com.moengage.core.model.IntegrationPartner
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject
import java.util.UUID

/**
 * Preference keys, one per stored value. The two prefix keys further down are completed with an
 * enum constant's name, so each partner or push token type gets its own entry, for example the
 * push token prefix followed by FCM.
 */
private const val KEY_BATCH_NUMBER = "core_batch_number"
private const val KEY_LAST_EVENT_SYNC_TIME = "core_last_event_sync_time"
private const val KEY_LAST_FAILED_BATCH_DATA = "core_last_failed_batch_data"
private const val KEY_USER_SESSION = "core_user_session"
private const val KEY_SENT_SCREEN_NAMES = "core_sent_screen_names"
private const val KEY_DATA_TRACKING_OPTED_OUT = "core_data_tracking_opted_out"
private const val KEY_DEVICE_UNIQUE_ID = "core_device_unique_id"
private const val KEY_GAID = "core_gaid"
private const val KEY_MI_PUSH_REGION = "core_mi_push_region"
private const val KEY_ANDROID_ID_TRACKING = "core_android_id_tracking_preference"
private const val KEY_AD_ID_TRACKING = "core_ad_id_tracking_state"
private const val KEY_DEVICE_ID_TRACKING = "core_device_id_tracking_state"
private const val KEY_SDK_STATUS = "core_sdk_status"
private const val KEY_DEVICE_REGISTRATION_STATE = "core_device_registration_state"
private const val KEY_NOTIFICATION_PERMISSION_TRACKED_TIME = "core_notification_permission_tracked_time"
private const val KEY_CURRENT_USER_ID = "core_current_user_id"
private const val KEY_USER_ATTRIBUTE_UNIQUE_ID = "core_user_attribute_unique_id"
private const val KEY_USER_IDENTITY = "core_user_identity"
private const val KEY_PREVIOUS_USER_IDENTITY = "core_previous_user_identity"
private const val KEY_PARTNER_UNIQUE_ID_PREFIX = "core_partner_unique_id_"
private const val KEY_USER_REGISTRATION_STATE = "core_user_registration_state"
private const val KEY_NETWORK_DATA_ENCRYPTION_KEY = "network_data_encryption_key"
private const val KEY_PUSH_TOKEN_PREFIX = "core_push_token_"

/**
 * The instance's local storage: preferences for its state, the database for events, batches and
 * attributes. Configuration and debug data go through their own repositories.
 */
internal class LocalRepositoryImpl(
    private val context: Context,
    private val dataAccessor: DataAccessor,
    private val sdkInstance: SdkInstance
) : LocalRepository,
    ConfigurationLocalRepository by ConfigurationLocalRepositoryImpl(dataAccessor, sdkInstance),
    DebugDataLocalRepository by DebugDataLocalRepositoryImpl(context, dataAccessor, sdkInstance) {

    private val tag = "Core_LocalRepositoryImpl"

    /**
     * Every scalar and JSON-encoded value in this class is read and written through this store.
     */
    private val preference = dataAccessor.preference

    private val dbAdapter = dataAccessor.dbAdapter

    private val marshallingHelper = MarshallingHelper(context, sdkInstance)

    /**
     * Receives the forwarded device-attribute, usage-metadata and feature-usage calls; this class
     * adds only a mutable copy on one of them.
     */
    private val dataLocalRepository = DataLocalRepositoryImpl(context, dataAccessor, sdkInstance)

    /**
     * One serializer for both the current and the previous identity, so both keys hold the same
     * JSON object of string pairs.
     */
    private val identityMapSerializer = MapSerializer(String.serializer(), String.serializer())

    /**
     * Guards only getOrCreateId; no other method here takes it.
     */
    private val lock = Any()

    override fun getBaseRequest(): BaseRequest {
        // The user id comes from getCurrentUserId, so building a request on a fresh install also
        // creates and stores a new user id as a side effect.
        return BaseRequest(
            sdkInstance.initConfig.appId,
            getDefaultParams(context, sdkInstance),
            getCurrentUserId(),
            getNetworkDataEncryptionKeyConfig(),
            GlobalCache.getPlatformInfo(context)
        )
    }

    /**
     * The stored key is the decoded JSON of the configured key: its key text and version.
     */
    private fun getNetworkDataEncryptionKeyConfig(): NetworkDataEncryptionKey {
        // Null or blank stored text gives the default config, so JSONObject is only ever built
        // from non-blank text.
        val storedKey = getNetworkDataEncryptionKey()
        if (storedKey.isNullOrBlank()) return NetworkDataEncryptionKey.defaultConfig()
        // Malformed JSON, or a missing key or version field, throws here; nothing in this method
        // catches it, so the error reaches the caller of getBaseRequest.
        val keyJson = JSONObject(storedKey)
        // The enabled flag is taken from the init config rather than from the stored key, so only
        // the key text and version depend on what was stored.
        return NetworkDataEncryptionKey(
            sdkInstance.initConfig.networkRequestConfig.networkDataSecurityConfig.isEncryptionEnabled,
            keyJson.getString(ENCODED_JSON_OBJECT_ENCRYPTION_KEY),
            keyJson.getString(ENCODED_JSON_OBJECT_ENCRYPTION_KEY_VERSION)
        )
    }

    /**
     * Analytics cleanup runs first, removing device attributes that expire by the current time,
     * and then the debug repository's expired data is removed.
     */
    override fun removeExpiredData() {
        sdkInstance.logger.log { "$tag removeExpiredData() : " }
        removeAnalyticsExpiredData()
        removeDebugExpiredData()
    }

    /**
     * Removes the current user's data: events, batches, attributes, identities, session, and the
     * device id with its registration. The instance's configuration stays.
     */
    override fun clearCachedData(complianceType: ComplianceType) {
        // The compliance type is only logged; every value clears the same tables and keys.
        sdkInstance.logger.log { "$tag clearCachedData() : complianceType: $complianceType" }
        deleteDataPoints()
        deleteDataBatches()
        deleteUserAttributes()
        deleteDeviceAttributes()
        // Both device attribute stores are emptied: the first call clears the device attributes
        // table directly, the second goes through dataLocalRepository.
        deleteAllDeviceAttributes()
        deleteUserSession()
        deleteLastFailedBatchSyncData()
        // Only these keys are removed; tracking preferences, SDK status, GAID, push tokens, the
        // batch number and the device unique id stay.
        listOf(
            KEY_CURRENT_USER_ID,
            KEY_USER_ATTRIBUTE_UNIQUE_ID,
            KEY_USER_IDENTITY,
            KEY_PREVIOUS_USER_IDENTITY,
            KEY_DEVICE_REGISTRATION_STATE
        ).forEach { preference.removeKey(it) }
        // Every IntegrationPartner entry is cleared, not only the configured partner, since the
        // key is rebuilt from each entry's name.
        IntegrationPartner.entries.forEach { preference.removeKey(KEY_PARTNER_UNIQUE_ID_PREFIX + it.name) }
    }

    /**
     * Removes the user's data as [clearCachedData] does, and the registration of the user with the
     * backend.
     */
    override fun clearData() {
        sdkInstance.logger.log { "$tag clearData() : " }
        // The user data is cleared first, with ComplianceType.OTHER; the user registration state
        // is the one extra key removed after it.
        clearCachedData(ComplianceType.OTHER)
        preference.removeKey(KEY_USER_REGISTRATION_STATE)
    }

    /**
     * The sdkInstance parameter shadows the field, and it is the parameter that is passed to
     * getQueryParams.
     */
    override fun getQueryParam(
        devicePreferences: DevicePreferences,
        pushTokens: PushTokens,
        sdkInstance: SdkInstance
    ): JsonObjectBuilder = toJsonObjectBuilder(getQueryParams(context, sdkInstance, devicePreferences, pushTokens))

    /**
     * Unlike getQueryParam, this uses the field's instance and no device preferences or push
     * tokens.
     */
    override fun getDefaultQueryParam(): JsonObjectBuilder =
        toJsonObjectBuilder(getDefaultParams(context, sdkInstance).build())

    /**
     * Converts the org.json object into a kotlinx JsonObject by writing it to text and parsing
     * that text back.
     */
    private fun toJsonObjectBuilder(json: JSONObject): JsonObjectBuilder =
        JsonObjectBuilder(Json.parseToJsonElement(json.toString()).jsonObject)

    /* Analytics */

    override fun addEvent(dataPoint: DataPointEntity): Long =
        dbAdapter.insert(TABLE_NAME_DATA_POINTS, marshallingHelper.contentValuesFromDataPoint(dataPoint))

    /**
     * Oldest gtime first, at most batchSize rows; a failed query or mapping yields only the rows
     * read before the failure.
     */
    override fun getDataPoints(batchSize: Int): List<DataPointEntity> =
        queryAll(
            TABLE_NAME_DATA_POINTS,
            QueryParams(PROJECTION_DATA_POINTS, orderBy = "gtime ASC", limit = batchSize)
        ) { marshallingHelper.dataPointFromCursor(it) }

    /**
     * Issues one delete per data point keyed on _id. A -1 result is left out of the count, an
     * empty list returns 0, and exceptions are not caught here.
     */
    override fun deleteInteractionData(dataPoints: List<DataPointEntity>): Long {
        var deletedRows = 0L
        for (dataPoint in dataPoints) {
            val result = dbAdapter.delete(TABLE_NAME_DATA_POINTS, WhereClause("_id = ?", arrayOf(dataPoint.id.toString())))
            if (result != -1) deletedRows += result
        }
        return deletedRows
    }

    /**
     * True when at least one row exists; a null cursor counts as zero rows.
     */
    override fun hasDataPoints(): Boolean = getRowCount(TABLE_NAME_DATA_POINTS) > 0

    override fun writeBatch(batch: BatchEntity): Long =
        dbAdapter.insert(TABLE_NAME_BATCH_DATA, marshallingHelper.contentValuesFromBatchData(batch))

    /**
     * Lowest _id first, at most batchSize rows.
     */
    override fun getBatchEntities(batchSize: Int): MutableList<BatchEntity> =
        queryAll(
            TABLE_NAME_BATCH_DATA,
            QueryParams(PROJECTION_BATCH_DATA, orderBy = "_id ASC", limit = batchSize)
        ) { marshallingHelper.batchDataFromCursor(it) }

    /**
     * Overwrites every batch column of the row whose _id matches and returns the adapter's update
     * count.
     */
    override fun updateBatch(batchEntity: BatchEntity): Int =
        dbAdapter.update(
            TABLE_NAME_BATCH_DATA,
            marshallingHelper.contentValuesFromBatchData(batchEntity),
            WhereClause("_id = ?", arrayOf(batchEntity.id.toString()))
        )

    /**
     * Returns the adapter's delete count for that _id.
     */
    override fun deleteBatch(batchId: Long): Int =
        dbAdapter.delete(TABLE_NAME_BATCH_DATA, WhereClause("_id = ?", arrayOf(batchId.toString())))

    override fun getPendingBatchCount(): Long = getRowCount(TABLE_NAME_BATCH_DATA)

    override fun storeBatchNumber(batchNumber: Long) {
        preference.putLong(KEY_BATCH_NUMBER, batchNumber)
    }

    /**
     * 0 when no batch number has been stored yet.
     */
    override fun getStoredBatchNumber(): Long = preference.getLong(KEY_BATCH_NUMBER, 0)

    override fun storeLastEventSyncTime(time: Long) {
        preference.putLong(KEY_LAST_EVENT_SYNC_TIME, time)
    }

    /**
     * 0 when no sync time has been stored, which reads as never synced.
     */
    override fun getLastEventSyncTime(): Long = preference.getLong(KEY_LAST_EVENT_SYNC_TIME, 0)

    override fun storeLastFailedBatchSyncData(data: String) {
        preference.putString(KEY_LAST_FAILED_BATCH_DATA, data)
    }

    /**
     * null when nothing is stored or it was removed by deleteLastFailedBatchSyncData.
     */
    override fun getLastFailedBatchSyncData(): String? = preference.getString(KEY_LAST_FAILED_BATCH_DATA, null)

    override fun deleteLastFailedBatchSyncData() {
        preference.removeKey(KEY_LAST_FAILED_BATCH_DATA)
    }

    override fun deleteDataPoints() {
        dbAdapter.deleteAll(TABLE_NAME_DATA_POINTS)
    }

    override fun deleteDataBatches() {
        dbAdapter.deleteAll(TABLE_NAME_BATCH_DATA)
    }

    override fun deleteUserAttributes() {
        dbAdapter.deleteAll(TABLE_NAME_ATTRIBUTE_CACHE)
    }

    /**
     * Whether to insert or update depends on the lookup. A failed lookup returns null from
     * queryAll, so that case falls into the insert path.
     */
    override fun addOrUpdateDeviceAttribute(deviceAttribute: DeviceAttribute) {
        val contentValues = marshallingHelper.contentValuesFromDeviceAttribute(deviceAttribute)
        if (getDeviceAttributeByName(deviceAttribute.attrName) == null) {
            dbAdapter.insert(TABLE_NAME_DEVICE_ATTRIBUTES, contentValues)
        } else {
            dbAdapter.update(
                TABLE_NAME_DEVICE_ATTRIBUTES,
                contentValues,
                WhereClause("attribute_name = ?", arrayOf(deviceAttribute.attrName))
            )
        }
    }

    /**
     * limit 1 with firstOrNull gives null when no row matches the name.
     */
    override fun getDeviceAttributeByName(attributeName: String): DeviceAttribute? =
        queryAll(
            TABLE_NAME_DEVICE_ATTRIBUTES,
            QueryParams(
                PROJECTION_DEVICE_ATTRIBUTE,
                WhereClause("attribute_name = ?", arrayOf(attributeName)),
                limit = 1
            )
        ) { marshallingHelper.deviceAttributeFromCursor(it) }.firstOrNull()

    override fun deleteDeviceAttributes() {
        dbAdapter.deleteAll(TABLE_NAME_DEVICE_ATTRIBUTES)
    }

    override fun saveDeviceAttribute(deviceAttribute: DeviceAttributeEntity) {
        dataLocalRepository.saveDeviceAttribute(deviceAttribute)
    }

    override fun getDeviceAttribute(attributeKey: String): DeviceAttributeEntity? =
        dataLocalRepository.getDeviceAttribute(attributeKey)

    /**
     * The forwarded result is copied into a new mutable list to match this interface's return
     * type.
     */
    override fun getSyncPendingDeviceAttributes(batchSize: Int): MutableList<DeviceAttributeEntity> =
        dataLocalRepository.getSyncPendingDeviceAttributes(batchSize).toMutableList()

    override fun hasCustomSyncPendingDeviceAttributes(): Boolean =
        dataLocalRepository.hasCustomSyncPendingDeviceAttributes()

    override fun updateSyncedDeviceAttributes(attributes: MutableList<DeviceAttributeEntity>): Int =
        dataLocalRepository.updateSyncedDeviceAttributes(attributes)

    override fun deleteAllDeviceAttributes(): Int = dataLocalRepository.deleteAllDeviceAttributes()

    override fun deleteExpiredCachedDeviceAttributes(currentTime: Long): Int =
        dataLocalRepository.deleteExpiredCachedDeviceAttributes(currentTime)

    override fun storeUserSession(session: UserSessionEntity) {
        // The session is stored as kotlinx JSON text under a single key, replacing any earlier
        // session.
        preference.putString(KEY_USER_SESSION, Json.encodeToString(UserSessionEntity.serializer(), session))
    }

    override fun getUserSessionEntity(): UserSessionEntity? {
        return try {
            // A missing key gives null; a value that fails to decode is logged and also gives
            // null, so callers cannot tell the two apart.
            preference.getString(KEY_USER_SESSION, null)?.let {
                Json.decodeFromString(UserSessionEntity.serializer(), it)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getUserSessionEntity() : " }
            null
        }
    }

    override fun deleteUserSession() {
        preference.removeKey(KEY_USER_SESSION)
    }

    override fun storeSentScreenNames(screenNames: Set<String>) {
        preference.putStringSet(KEY_SENT_SCREEN_NAMES, screenNames)
    }

    /**
     * null when no names were stored, not an empty set; otherwise a new mutable copy of the stored
     * set.
     */
    override fun getSentScreenNames(): MutableSet<String>? =
        preference.getStringSet(KEY_SENT_SCREEN_NAMES, null)?.toMutableSet()

    override fun storeUsageMetaDataSyncVersion(version: Int) {
        dataLocalRepository.storeUsageMetaDataSyncVersion(version)
    }

    override fun getUsageMetaDataSyncVersion(): Int = dataLocalRepository.getUsageMetaDataSyncVersion()

    override fun getFeatureUsageInfo(): Map<String, String> = dataLocalRepository.getFeatureUsageInfo()

    override fun saveFeatureUsageInfo(usageInfo: Map<String, String>) {
        dataLocalRepository.saveFeatureUsageInfo(usageInfo)
    }

    /**
     * @param preference true when the user opted out of data tracking.
     */
    override fun storeDataTrackingPreference(preference: Boolean) {
        // this.preference is needed because the Boolean parameter shadows the preference store
        // field.
        this.preference.putBoolean(KEY_DATA_TRACKING_OPTED_OUT, preference)
    }

    override fun removeAnalyticsExpiredData() {
        // The current time is the base from which the forwarded call works out which cached device
        // attributes have expired.
        deleteExpiredCachedDeviceAttributes(currentMillis())
    }

    /* Device */

    override fun getDeviceUniqueId(): String = getOrCreateId(KEY_DEVICE_UNIQUE_ID)

    override fun storeGaid(gaid: String) {
        preference.putString(KEY_GAID, gaid)
    }

    /**
     * An empty string when no GAID is stored.
     */
    override fun getGaid(): String = preference.getString(KEY_GAID, null) ?: ""

    override fun getMiRegion(): String? = preference.getString(KEY_MI_PUSH_REGION, null)

    /**
     * Defaults to not opted out.
     */
    override fun getDevicePreferences(): DevicePreferences =
        DevicePreferences(preference.getBoolean(KEY_DATA_TRACKING_OPTED_OUT, false))

    /**
     * Defaults: Android id tracking off, ad id tracking off, device id tracking on. The Android id
     * value is stored as JSON, and malformed text throws from JSONObject here.
     */
    override fun getDeviceIdentifierTrackingState(): DeviceIdentifierPreference =
        DeviceIdentifierPreference(
            isAndroidIdTrackingEnabled = preference.getString(KEY_ANDROID_ID_TRACKING, null)
                ?.let { androidIdPreferenceFromJson(JSONObject(it)) } ?: false,
            isAdIdTrackingEnabled = preference.getBoolean(KEY_AD_ID_TRACKING, false),
            isDeviceIdTrackingEnabled = preference.getBoolean(KEY_DEVICE_ID_TRACKING, true)
        )

    override fun storeAndroidIdTrackingState(isEnabled: Boolean) {
        preference.putString(KEY_ANDROID_ID_TRACKING, androidIdPreferenceToJson(isEnabled).toString())
    }

    override fun storeAdIdTrackingState(isEnabled: Boolean) {
        preference.putBoolean(KEY_AD_ID_TRACKING, isEnabled)
    }

    override fun storeDeviceIdTrackingState(isEnabled: Boolean) {
        preference.putBoolean(KEY_DEVICE_ID_TRACKING, isEnabled)
    }

    override fun storeSdkStatus(status: SdkStatus) {
        preference.putString(KEY_SDK_STATUS, sdkStatusToJson(status).toString())
    }

    /**
     * With no stored status the SDK counts as enabled, so isSdkEnabled is true on a fresh install.
     */
    override fun getSdkStatus(): SdkStatus =
        preference.getString(KEY_SDK_STATUS, null)?.let { sdkStatusFromJson(JSONObject(it)) }
            ?: SdkStatus(isEnabled = true)

    override fun isSdkEnabled(): Boolean = getSdkStatus().isEnabled

    override fun storeDeviceRegistrationState(isRegistered: Boolean) {
        preference.putBoolean(KEY_DEVICE_REGISTRATION_STATE, isRegistered)
    }

    /**
     * false until a registration state is stored.
     */
    override fun isDeviceRegistered(): Boolean = preference.getBoolean(KEY_DEVICE_REGISTRATION_STATE, false)

    override fun storePushToken(tokenType: PushTokenType, token: String) {
        // Each token type gets its own key, so storing one type leaves the others unchanged.
        preference.putString(KEY_PUSH_TOKEN_PREFIX + tokenType.name, token)
    }

    /**
     * Only the FCM and OEM_TOKEN entries are read; a missing token becomes an empty string.
     */
    override fun getPushTokens(): PushTokens =
        PushTokens(
            preference.getString(KEY_PUSH_TOKEN_PREFIX + PushTokenType.FCM.name, null) ?: "",
            preference.getString(KEY_PUSH_TOKEN_PREFIX + PushTokenType.OEM_TOKEN.name, null) ?: ""
        )

    override fun storeNotificationPermissionTrackedTime(time: Long) {
        preference.putLong(KEY_NOTIFICATION_PERMISSION_TRACKED_TIME, time)
    }

    /* User */

    override fun getCurrentUserId(): String = getOrCreateId(KEY_CURRENT_USER_ID)

    override fun storeUserAttributeUniqueId(uniqueId: String) {
        preference.putString(KEY_USER_ATTRIBUTE_UNIQUE_ID, uniqueId)
    }

    override fun getUserAttributeUniqueId(): String? = preference.getString(KEY_USER_ATTRIBUTE_UNIQUE_ID, null)

    override fun storeUserIdentity(identity: Map<String, String>) {
        // Replaces the whole stored map; nothing is merged with an earlier identity.
        preference.putString(KEY_USER_IDENTITY, Json.encodeToString(identityMapSerializer, identity))
    }

    override fun getUserIdentity(): Map<String, String>? = getIdentity(KEY_USER_IDENTITY)

    override fun storePreviousUserIdentity(identity: Map<String, String>) {
        preference.putString(KEY_PREVIOUS_USER_IDENTITY, Json.encodeToString(identityMapSerializer, identity))
    }

    override fun getPreviousUserIdentity(): Map<String, String>? = getIdentity(KEY_PREVIOUS_USER_IDENTITY)

    /**
     * Shared by both identity getters. A missing key gives null, and text that fails to decode is
     * logged with its key and also gives null.
     */
    private fun getIdentity(key: String): Map<String, String>? {
        return try {
            preference.getString(key, null)?.let { Json.decodeFromString(identityMapSerializer, it) }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag getIdentity() : $key" }
            null
        }
    }

    /**
     * Stores the id for the instance's integration partner; without one nothing is stored.
     */
    override fun storePartnerIntegrationUniqueId(uniqueId: String) {
        // Without a configured partner the method returns before writing anything.
        val partner = sdkInstance.initConfig.integrationPartner ?: return
        storePartnerIntegrationUniqueId(partner, uniqueId)
    }

    override fun storePartnerIntegrationUniqueId(partner: IntegrationPartner, uniqueId: String) {
        preference.putString(KEY_PARTNER_UNIQUE_ID_PREFIX + partner.name, uniqueId)
    }

    /**
     * null when no id has been stored for this partner.
     */
    override fun getPartnerIntegrationUniqueId(partner: IntegrationPartner): String? =
        preference.getString(KEY_PARTNER_UNIQUE_ID_PREFIX + partner.name, null)

    override fun storeUserRegistrationState(isRegistered: Boolean) {
        preference.putBoolean(KEY_USER_REGISTRATION_STATE, isRegistered)
    }

    /**
     * false until a registration state is stored.
     */
    override fun isUserRegistered(): Boolean = preference.getBoolean(KEY_USER_REGISTRATION_STATE, false)

    /**
     * Same insert-or-update pattern as device attributes, keyed on the attribute name.
     */
    override fun addOrUpdateAttribute(attribute: AttributeEntity) {
        val contentValues = marshallingHelper.contentValuesFromAttribute(attribute)
        if (getAttributeByName(attribute.name) == null) {
            dbAdapter.insert(TABLE_NAME_ATTRIBUTE_CACHE, contentValues)
        } else {
            dbAdapter.update(TABLE_NAME_ATTRIBUTE_CACHE, contentValues, WhereClause("name = ?", arrayOf(attribute.name)))
        }
    }

    /**
     * null when no cached attribute has this name.
     */
    override fun getAttributeByName(attributeName: String): AttributeEntity? =
        queryAll(
            TABLE_NAME_ATTRIBUTE_CACHE,
            QueryParams(ATTRIBUTE_CACHE_PROJECTION, WhereClause("name = ?", arrayOf(attributeName)), limit = 1)
        ) { marshallingHelper.cachedAttributeFromCursor(it) }.firstOrNull()

    /* Helpers */

    /**
     * The id stored under [key], or a new random one that is stored for later calls.
     */
    private fun getOrCreateId(key: String): String = synchronized(lock) {
        // A blank stored value counts as missing. For example, an empty or whitespace-only stored
        // id is replaced by a new UUID, which is then written back.
        preference.getString(key, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { preference.putString(key, it) }
    }

    /**
     * Maps every row of the query; an empty list when the query fails.
     */
    private fun <T> queryAll(tableName: String, queryParams: QueryParams, mapper: (Cursor) -> T): MutableList<T> {
        var cursor: Cursor? = null
        val result = mutableListOf<T>()
        try {
            cursor = dbAdapter.query(tableName, queryParams)
            // The cursor starts before the first row, so moveToNext reaches row 0 first and an
            // empty result adds nothing.
            while (cursor != null && cursor.moveToNext()) {
                result.add(mapper(cursor))
            }
        } catch (t: Throwable) {
            // A failure while mapping stops the loop but keeps the rows already added, so callers
            // may get a partial list rather than an empty one.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag queryAll() : table: $tableName" }
        } finally {
            cursor?.close()
        }
        return result
    }

    private fun getRowCount(tableName: String): Long =
        dbAdapter.query(tableName, QueryParams(arrayOf("_id")))?.use { it.count.toLong() } ?: 0
}
