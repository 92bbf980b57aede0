package com.moengage.core.internal.remoteconfig

import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.model.remoteconfig.CrashTrackerConfig
import com.moengage.core.internal.model.remoteconfig.PersonalizationConfig
import com.moengage.core.internal.model.remoteconfig.RemoteAnalyticsConfig
import com.moengage.core.internal.model.remoteconfig.RemoteDataTrackingConfig
import com.moengage.core.internal.model.remoteconfig.RemoteInAppConfig
import com.moengage.core.internal.model.remoteconfig.RemoteLogConfig
import com.moengage.core.internal.model.remoteconfig.RemoteModuleStatus
import com.moengage.core.internal.model.remoteconfig.RemoteNetworkConfig
import com.moengage.core.internal.model.remoteconfig.RemotePushConfig
import com.moengage.core.internal.model.remoteconfig.RemoteRttConfig
import com.moengage.core.internal.model.remoteconfig.getDefaultRemoteDataTrackingConfig

/**
 * Events that are synced as soon as they are tracked, besides those the remote config lists.
 */
internal val DEFAULT_FLUSH_EVENTS: Set<String> = setOf(
    CoreConstants.EVENT_APP_INSTALL,
    CoreConstants.EVENT_NOTIFICATION_CLICKED
)

/**
 * Configuration the SDK received from the config API; [defaultRemoteConfig] until one is stored.
 *
 * @property isAppEnabled false when the account is suspended.
 * @property syncInterval minimum time between two config syncs, in milliseconds.
 */
data class RemoteConfig(
    val isAppEnabled: Boolean,
    val moduleStatus: RemoteModuleStatus,
    val dataTrackingConfig: RemoteDataTrackingConfig,
    val analyticsConfig: RemoteAnalyticsConfig,
    val pushConfig: RemotePushConfig,
    val logConfig: RemoteLogConfig,
    val rttConfig: RemoteRttConfig,
    val inAppConfig: RemoteInAppConfig,
    val networkConfig: RemoteNetworkConfig,
    val crashTrackerConfig: CrashTrackerConfig,
    val personalizationConfig: PersonalizationConfig,
    val syncInterval: Long
)

/**
 * Configuration used while no config has been synced. Intervals are in milliseconds except the
 * crash cache duration, which is in seconds.
 */
internal val defaultRemoteConfig: RemoteConfig = RemoteConfig(
    isAppEnabled = true,
    moduleStatus = RemoteModuleStatus(
        isInAppEnabled = true,
        isGeofenceEnabled = true,
        isPushAmpEnabled = true,
        isRttEnabled = true,
        isCardsEnabled = true,
        kmmModuleStatus = KmmModuleStatus(isConditionEvaluatorEnabled = true)
    ),
    dataTrackingConfig = getDefaultRemoteDataTrackingConfig(),
    analyticsConfig = RemoteAnalyticsConfig(
        sessionInActiveDuration = 30 * 60 * 1000L,
        sourceIdentifiers = emptySet()
    ),
    pushConfig = RemotePushConfig(pushAmpSyncInterval = 15 * 60 * 1000L, whiteListedOems = emptySet()),
    logConfig = RemoteLogConfig(logLevel = LogLevel.ERROR.value, isLoggingEnabled = false),
    rttConfig = RemoteRttConfig(syncInterval = 60 * 60 * 1000L),
    inAppConfig = RemoteInAppConfig(isStatsEnabled = false),
    networkConfig = RemoteNetworkConfig(isGzipEnabled = false),
    crashTrackerConfig = CrashTrackerConfig(status = false, cacheDuration = 24 * 60 * 60L),
    personalizationConfig = PersonalizationConfig(
        experienceMetaSyncInterval = 15 * 60 * 1000L,
        experiencePayloadCacheDuration = 24 * 60 * 60 * 1000L
    ),
    syncInterval = CoreConstants.CONFIG_API_SYNC_DELAY
)
