/*
 * Defines the data tracking settings type and a factory for its fallback values. Each call to
 * getDefaultRemoteDataTrackingConfig builds a new instance. In that instance the deny lists,
 * identities and push token set start empty, in-app data tracking and periodic flush are on, and
 * instant app close sync is off. The flush event constant is copied into a new HashSet, so each
 * instance gets its own set object.
 */
package com.moengage.core.internal.model.remoteconfig

import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.remoteconfig.DEFAULT_FLUSH_EVENTS

/**
 * Worked defaults under the unit note below: syncInterval is 30*60*1000 = 1,800,000 ms (30
 * minutes), backgroundModeDataSyncInterval is 3,600,000 ms (one hour) and dataSyncRetryInterval is
 * 900,000 ms (15 minutes). userAttributeCacheTime and pushTokenExpiryTime are 43,200 s (12 hours),
 * and periodicFlushTime is 1,800 s. The L suffix makes each product a Long to match the property
 * types.
 */
internal fun getDefaultRemoteDataTrackingConfig() = RemoteDataTrackingConfig(
    syncInterval = 30 * 60 * 1000L,
    batchSize = 60,
    batchExpiry = 30,
    deniedAttributes = hashSetOf<String>(),
    flushEvents = HashSet(DEFAULT_FLUSH_EVENTS),
    userAttributeCacheTime = 12 * 60 * 60L,
    appStatusDeniedEvents = hashSetOf(),
    inAppDeniedCampaigns = hashSetOf(),
    isInAppDataTrackingEnabled = true,
    pushToken = HashSet<String>(),
    pushTokenExpiryTime = 12 * 60 * 60L,
    attributeCacheSize = 1000,
    isKeysPreprocessingEnabled = false,
    maxStringAttributeLength = 3L,
    denyListedKeysForPreProcessingSet = emptySet(),
    deniedEvents = emptySet(),
    gdprWhitelistEvents = CoreConstants.DEFAULT_GDPR_WHITELIST_EVENTS,
    blockedUniqueIdRegex = emptySet(),
    deniedDeviceAttributes = emptySet(),
    identities = emptySet(),
    isPeriodicFlushEnabled = true,
    periodicFlushTime = 30 * 60L,
    backgroundModeDataSyncInterval = 60 * 60 * 1000L,
    dataSyncRetryInterval = 15 * 60 * 1000L,
    isInstantAppCloseSyncEnabled = false,
    delayedAppCloseSyncInterval = 3L
)

/**
 * Data tracking settings from remote config. Units follow their readers:
 * [userAttributeCacheTime], [pushTokenExpiryTime], [periodicFlushTime] and
 * [delayedAppCloseSyncInterval] are seconds, the other intervals milliseconds.
 */
data class RemoteDataTrackingConfig(
    val syncInterval: Long,
    val batchSize: Int,
    val batchExpiry: Long,
    val deniedAttributes: Set<String>,
    val flushEvents: Set<String>,
    val userAttributeCacheTime: Long,
    val appStatusDeniedEvents: Set<String>,
    val inAppDeniedCampaigns: Set<String>,
    val isInAppDataTrackingEnabled: Boolean,
    val pushToken: Set<String>,
    val pushTokenExpiryTime: Long,
    val attributeCacheSize: Int,
    val isKeysPreprocessingEnabled: Boolean,
    val maxStringAttributeLength: Long,
    val denyListedKeysForPreProcessingSet: Set<String>,
    val deniedEvents: Set<String>,
    val gdprWhitelistEvents: Set<String>,
    val blockedUniqueIdRegex: Set<String>,
    val deniedDeviceAttributes: Set<String>,
    val identities: Set<String>,
    val isPeriodicFlushEnabled: Boolean,
    val periodicFlushTime: Long,
    val backgroundModeDataSyncInterval: Long,
    val dataSyncRetryInterval: Long,
    val isInstantAppCloseSyncEnabled: Boolean,
    val delayedAppCloseSyncInterval: Long
)
