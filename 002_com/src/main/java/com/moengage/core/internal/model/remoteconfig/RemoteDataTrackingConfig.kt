package com.moengage.core.internal.model.remoteconfig

import com.moengage.core.internal.remoteconfig.DEFAULT_FLUSH_EVENTS

/**
 * Each call builds new sets and copies DEFAULT_FLUSH_EVENTS, so edits stay local. syncInterval is
 * 30 * 60 * 1000 = 1,800,000, thirty minutes in milliseconds.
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
    pushTokenExpirtyTime = 12 * 60 * 60L,
    attributeCacheSize = 1000,
    isKeysPreprocessingEnabled = false,
    maxStringAttributeLength = 3L,
    denyListedKeysForPreProcessingSet = emptySet()
)
