/*
 * Turns the config API's JSON text into a RemoteConfig. fromJson parses the text, then
 * mapPayloadToConfig fills every field by reading one response key through the private JSONObject
 * helpers, each falling back to the matching value of defaultRemoteConfig. state reads flags, long
 * and millis read numbers through optNumber, and set reads string arrays. The class holds no
 * state, so each call depends only on the payload it is given.
 */
package com.moengage.core.internal.remoteconfig

import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_APP_STATE
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_BACKGROUND_MODE_DATA_SYNC_INTERVAL
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_BLACKLISTED_DEVICE_ATTRIBUTES
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_BLACKLISTED_USER_ATTRIBUTES
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_BLACKLIST_EVENT
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_BLOCKED_UNIQUE_ID_REGEX
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_CARDS_STATUS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_CRASH_TRACKER_CACHE_INTERVAL
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_CRASH_TRACKER_STATUS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_DATA_SYNC_RETRY_INTERVAL
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_EVENT_SYNC_COUNT
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_FLUSH_EVENTS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_GEO_STATE
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_GZIP_STATUS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_IN_APP_STATE
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_IN_APP_STATS_LOGGER_STATUS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_PERIODIC_FLUSH_STATE
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_PERIODIC_FLUSH_TIME
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_PERSONALIZE_EXPERIENCE_CAMPAIGN_CACHE_DURATION
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_PERSONALIZE_EXPERIENCE_META_SYNC_INTERVAL
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_PUSH_AMP_STATE
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_PUSH_AMP_SYNC_DELAY
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_PUSH_TEMPLATE_WHITELISTED_OEMS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_REAL_TIME_TRIGGER_STATE
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_REAL_TIME_TRIGGER_SYNC_TIME
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_REMOTE_CONFIG_APP_CLOSE_DELAYED_SYNC_INTERVAL
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_REMOTE_CONFIG_APP_CLOSE_INSTANT_SYNC
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_REMOTE_CONFIG_CONDITION_EVALUATOR_KMM_MODULE_STATE
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_REMOTE_CONFIG_SYNC_INTERVAL
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_REMOTE_LOGGING_LEVEL
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_REMOTE_LOGGING_STATUS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_SESSION_INACTIVE_TIME
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_TRAFFIC_SOURCE_EXTRA_IDENTIFIERS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_USER_ATTRIBUTE_CACHING_TIME
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_USER_IDENTIFIERS
import com.moengage.core.internal.model.network.config.RESPONSE_ATTR_WHITELISTED_EVENTS
import com.moengage.core.internal.model.remoteconfig.CrashTrackerConfig
import com.moengage.core.internal.model.remoteconfig.PersonalizationConfig
import com.moengage.core.internal.model.remoteconfig.RemoteAnalyticsConfig
import com.moengage.core.internal.model.remoteconfig.RemoteInAppConfig
import com.moengage.core.internal.model.remoteconfig.RemoteLogConfig
import com.moengage.core.internal.model.remoteconfig.RemoteModuleStatus
import com.moengage.core.internal.model.remoteconfig.RemoteNetworkConfig
import com.moengage.core.internal.model.remoteconfig.RemotePushConfig
import com.moengage.core.internal.model.remoteconfig.RemoteRttConfig
import org.json.JSONObject

/**
 * Builds [RemoteConfig] from the config API response. A missing or unreadable key keeps the value
 * of [defaultRemoteConfig]. States are read from true/false or "allowed"/"blocked"; intervals
 * arrive in seconds (the RTT sync time in minutes) and are converted where the SDK works in
 * milliseconds.
 */
internal class ConfigParser {

    /**
     * The JSONObject constructor throws JSONException when the text is not a JSON object; nothing
     * here catches it, so the caller sees the failure before any mapping happens.
     */
    fun fromJson(json: String): JSONObject = JSONObject(json)

    /**
     * Fallbacks always come from defaultRemoteConfig, never from an earlier synced config, so a
     * key dropped from a later response returns that field to its default rather than keeping the
     * last remote value.
     */
    fun mapPayloadToConfig(payload: JSONObject): RemoteConfig {
        val default = defaultRemoteConfig
        // with makes payload the receiver, so state, long, millis, set and optNumber below all
        // read from this payload without naming it.
        return with(payload) {
            // Units: millis multiplies by 1000, so a session inactive time of 1800 becomes
            // 1800000; the RTT sync time is multiplied by 60 * 1000, so 5 becomes 300000; long
            // keeps the number as received. The multiplication is plain Long arithmetic with no
            // range check.
            RemoteConfig(
                isAppEnabled = state(RESPONSE_ATTR_APP_STATE, default.isAppEnabled),
                moduleStatus = default.moduleStatus.let {
                    // Each module flag is read on its own, so an unreadable flag falls back to its
                    // own default without affecting the others.
                    RemoteModuleStatus(
                        isInAppEnabled = state(RESPONSE_ATTR_IN_APP_STATE, it.isInAppEnabled),
                        isGeofenceEnabled = state(RESPONSE_ATTR_GEO_STATE, it.isGeofenceEnabled),
                        isPushAmpEnabled = state(RESPONSE_ATTR_PUSH_AMP_STATE, it.isPushAmpEnabled),
                        isRttEnabled = state(RESPONSE_ATTR_REAL_TIME_TRIGGER_STATE, it.isRttEnabled),
                        isCardsEnabled = state(RESPONSE_ATTR_CARDS_STATUS, it.isCardsEnabled),
                        kmmModuleStatus = KmmModuleStatus(
                            state(
                                RESPONSE_ATTR_REMOTE_CONFIG_CONDITION_EVALUATOR_KMM_MODULE_STATE,
                                it.kmmModuleStatus.isConditionEvaluatorEnabled
                            )
                        )
                    )
                },
                dataTrackingConfig = default.dataTrackingConfig.let {
                    // copy keeps any tracking field not listed here at its default. batchSize is
                    // read as Long and narrowed with toInt, so 50 stays 50. A set present in the
                    // payload replaces its default, even when empty, except two: flushEvents is
                    // the remote list plus DEFAULT_FLUSH_EVENTS, ignoring the default config's own
                    // flushEvents, and gdprWhitelistEvents is the remote list plus the default
                    // list, so its defaults can only be added to. userAttributeCacheTime,
                    // periodicFlushTime and delayedAppCloseSyncInterval go through long and are
                    // not scaled.
                    it.copy(
                        batchSize = long(RESPONSE_ATTR_EVENT_SYNC_COUNT, it.batchSize.toLong()).toInt(),
                        deniedAttributes = set(RESPONSE_ATTR_BLACKLISTED_USER_ATTRIBUTES, it.deniedAttributes),
                        flushEvents = set(RESPONSE_ATTR_FLUSH_EVENTS, emptySet()) + DEFAULT_FLUSH_EVENTS,
                        userAttributeCacheTime = long(
                            RESPONSE_ATTR_USER_ATTRIBUTE_CACHING_TIME,
                            it.userAttributeCacheTime
                        ),
                        deniedEvents = set(RESPONSE_ATTR_BLACKLIST_EVENT, it.deniedEvents),
                        gdprWhitelistEvents = set(RESPONSE_ATTR_WHITELISTED_EVENTS, emptySet()) +
                            it.gdprWhitelistEvents,
                        blockedUniqueIdRegex = set(RESPONSE_ATTR_BLOCKED_UNIQUE_ID_REGEX, it.blockedUniqueIdRegex),
                        deniedDeviceAttributes = set(
                            RESPONSE_ATTR_BLACKLISTED_DEVICE_ATTRIBUTES,
                            it.deniedDeviceAttributes
                        ),
                        identities = set(RESPONSE_ATTR_USER_IDENTIFIERS, it.identities),
                        isPeriodicFlushEnabled = state(RESPONSE_ATTR_PERIODIC_FLUSH_STATE, it.isPeriodicFlushEnabled),
                        periodicFlushTime = long(RESPONSE_ATTR_PERIODIC_FLUSH_TIME, it.periodicFlushTime),
                        backgroundModeDataSyncInterval = millis(
                            RESPONSE_ATTR_BACKGROUND_MODE_DATA_SYNC_INTERVAL,
                            it.backgroundModeDataSyncInterval
                        ),
                        dataSyncRetryInterval = millis(
                            RESPONSE_ATTR_DATA_SYNC_RETRY_INTERVAL,
                            it.dataSyncRetryInterval
                        ),
                        isInstantAppCloseSyncEnabled = state(
                            RESPONSE_ATTR_REMOTE_CONFIG_APP_CLOSE_INSTANT_SYNC,
                            it.isInstantAppCloseSyncEnabled
                        ),
                        delayedAppCloseSyncInterval = long(
                            RESPONSE_ATTR_REMOTE_CONFIG_APP_CLOSE_DELAYED_SYNC_INTERVAL,
                            it.delayedAppCloseSyncInterval
                        )
                    )
                },
                analyticsConfig = RemoteAnalyticsConfig(
                    millis(RESPONSE_ATTR_SESSION_INACTIVE_TIME, default.analyticsConfig.sessionInActiveDuration),
                    set(RESPONSE_ATTR_TRAFFIC_SOURCE_EXTRA_IDENTIFIERS, default.analyticsConfig.sourceIdentifiers)
                ),
                pushConfig = RemotePushConfig(
                    millis(RESPONSE_ATTR_PUSH_AMP_SYNC_DELAY, default.pushConfig.pushAmpSyncInterval),
                    set(RESPONSE_ATTR_PUSH_TEMPLATE_WHITELISTED_OEMS, default.pushConfig.whiteListedOems)
                ),
                logConfig = RemoteLogConfig(
                    long(RESPONSE_ATTR_REMOTE_LOGGING_LEVEL, default.logConfig.logLevel.toLong()).toInt(),
                    state(RESPONSE_ATTR_REMOTE_LOGGING_STATUS, default.logConfig.isLoggingEnabled)
                ),
                rttConfig = RemoteRttConfig(
                    optNumber(RESPONSE_ATTR_REAL_TIME_TRIGGER_SYNC_TIME)?.let { it * 60 * 1000 }
                        ?: default.rttConfig.syncInterval
                ),
                inAppConfig = RemoteInAppConfig(
                    state(RESPONSE_ATTR_IN_APP_STATS_LOGGER_STATUS, default.inAppConfig.isStatsEnabled)
                ),
                networkConfig = RemoteNetworkConfig(
                    state(RESPONSE_ATTR_GZIP_STATUS, default.networkConfig.isGzipEnabled)
                ),
                crashTrackerConfig = CrashTrackerConfig(
                    state(RESPONSE_ATTR_CRASH_TRACKER_STATUS, default.crashTrackerConfig.status),
                    long(RESPONSE_ATTR_CRASH_TRACKER_CACHE_INTERVAL, default.crashTrackerConfig.cacheDuration)
                ),
                personalizationConfig = PersonalizationConfig(
                    millis(
                        RESPONSE_ATTR_PERSONALIZE_EXPERIENCE_META_SYNC_INTERVAL,
                        default.personalizationConfig.experienceMetaSyncInterval
                    ),
                    millis(
                        RESPONSE_ATTR_PERSONALIZE_EXPERIENCE_CAMPAIGN_CACHE_DURATION,
                        default.personalizationConfig.experiencePayloadCacheDuration
                    )
                ),
                syncInterval = millis(RESPONSE_ATTR_REMOTE_CONFIG_SYNC_INTERVAL, default.syncInterval)
            )
        }
    }

    /**
     * Reads a flag: a Boolean is used as is, a Number is true when its integer part is nonzero
     * (0.5 becomes 0 and so false), and a String is matched after trimming and lowercasing, so "
     * Allowed " is true and "Disabled" false.
     */
    private fun JSONObject.state(key: String, defaultValue: Boolean): Boolean {
        // opt gives null for a missing key and JSONObject.NULL for a JSON null; neither is a
        // Boolean, Number or String, so both fall to defaultValue, as does any other string such
        // as "yes".
        return when (val value = opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "true", "allowed", "enabled" -> true
                "false", "blocked", "disabled" -> false
                else -> defaultValue
            }
            else -> defaultValue
        }
    }

    /**
     * Returns null rather than a default, so each caller picks its own fallback and scaling; a
     * Number is truncated toward zero, so 2.9 gives 2.
     */
    private fun JSONObject.optNumber(key: String): Long? {
        // A String is trimmed and parsed as a double before truncation, so " 30 " gives 30 and
        // "1e3" gives 1000, while text that does not parse, or an array or object, gives null.
        return when (val value = opt(key)) {
            is Number -> value.toLong()
            is String -> value.trim().toDoubleOrNull()?.toLong()
            else -> null
        }
    }

    /**
     * Takes the number exactly as sent; used where the value is not converted from seconds.
     */
    private fun JSONObject.long(key: String, defaultValue: Long): Long = optNumber(key) ?: defaultValue

    /**
     * Reads a value in seconds as milliseconds.
     */
    private fun JSONObject.millis(key: String, defaultValue: Long): Long =
        optNumber(key)?.let { it * 1000 } ?: defaultValue

    /**
     * The result is a fresh set built only from the payload, never merged with defaultValue.
     */
    private fun JSONObject.set(key: String, defaultValue: Set<String>): Set<String> {
        // optJSONArray gives null both for a missing key and for a value that is not an array, so
        // a string or number under this key keeps the default.
        val array = optJSONArray(key) ?: return defaultValue
        // Blank or whitespace-only entries and JSON nulls are dropped, numbers come through as
        // their text, and toSet removes duplicates after trimming, so ["a", " a ", "", null] gives
        // {"a"}; an empty array gives an empty set.
        return (0 until array.length()).mapNotNull { index ->
            array.optString(index).trim().takeIf { it.isNotEmpty() && !array.isNull(index) }
        }.toSet()
    }
}
