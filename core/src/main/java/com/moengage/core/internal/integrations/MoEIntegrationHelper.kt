/*
 * Connects a partner analytics integration to an SDK instance that is looked up by app id. Each
 * public entry point first resolves the instance through SdkInstanceManager. If none is found, it
 * logs and returns; otherwise its work runs inside a try/catch that logs any Throwable instead of
 * throwing. Event and user attribute tracking are submitted as jobs on the instance's task
 * handler, and only when the helper was built for SEGMENT. initialize registers application
 * callbacks and may sync config, while trackAnonymousId stores the partner id before setting it as
 * a user attribute. Companion helpers record integration metadata and replace the log config.
 */
package com.moengage.core.internal.integrations

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.moengage.core.LogLevel
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.config.LogConfig
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.TAG_TRACK_EVENT_SEGMENT
import com.moengage.core.internal.TAG_TRACK_USER_ATTRIBUTE_SEGMENT
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.integrations.segment.SegmentTrackingHandler
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.logger.encodeSerializableData
import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.logging.LogData
import com.moengage.core.internal.utils.hasPartnerIntegration
import com.moengage.core.model.IntegrationPartner
import org.json.JSONObject

/**
 * The context and partner are fixed at construction. The partner decides whether the tracking
 * methods submit any work at all.
 */
class MoEIntegrationHelper(private val context: Context, private val partner: IntegrationPartner) {

    companion object {
        private const val TAG = "Core_MoEIntegrationHelper"

        /** @suppress */
        @JvmStatic
        fun addIntegrationMeta(meta: IntegrationMeta, appId: String) {
            // No instance logger exists yet, so the failure goes through the static Logger and
            // nothing is cached.
            val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: run {
                Logger.print(LogLevel.ERROR) { "$TAG addIntegrationMeta(): Instance not initialised." }
                return
            }
            try {
                sdkInstance.logger.log(
                    LogLevel.DEBUG,
                    null,
                    {
                        listOf(
                            LogData(
                                "IntegrationMeta",
                                encodeSerializableData(IntegrationMeta.serializer(), meta)
                            )
                        )
                    }
                ) { "$TAG setIntegrationMeta(): " }

                // only add the meta if the same type and version is not cached yet
                val existingIntegrations = CoreInstanceProvider.getConfigurationCache(sdkInstance).integrations
                    .filter { it.type == meta.type && it.version == meta.version }

                // Duplicates are matched on type and version together. For example, with (segment,
                // 1.0) cached and meta (segment, 1.1) arriving, the filter is empty and a second
                // entry is added.
                if (existingIntegrations.isEmpty()) {
                    CoreInstanceProvider.getConfigurationCache(sdkInstance).addIntegration(meta)
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG setIntegrationMeta() : " }
            }
        }


        @JvmStatic
        fun setLogLevel(appId: String, config: LogConfig) {
            try {
                // An unknown app id returns silently here, with no error log, unlike the other
                // entry points.
                val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: return
                // The whole LogConfig on the instance's init config is replaced, not merged.
                sdkInstance.initConfig.log = config
            } catch (t: Throwable) {
                Logger.print(LogLevel.ERROR) { "$TAG setLogLevel() " }
            }
        }
    }

    /** @suppress */
    fun trackEvent(eventName: String, eventAttributes: JSONObject, appId: String) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: run {
            Logger.print(LogLevel.ERROR) { "$TAG trackEvent(): Instance not initialised." }
            return
        }
        try {
            sdkInstance.logger.log { "$TAG trackEvent() : Event Name: $eventName" }
            sdkInstance.logger.log { "$TAG trackEvent() : Attributes: $eventAttributes" }

            // The name and attributes are logged before this check, so blank names still show up
            // in the logs. A name such as "   " is rejected as well as "".
            if (eventName.isBlank()) {
                sdkInstance.logger.log(LogLevel.WARN) { "$TAG trackEvent() : Event name cannot be empty" }
                return
            }
            // For any partner other than SEGMENT, nothing is submitted and the call only logs.
            if (partner == IntegrationPartner.SEGMENT) {
                // The actual tracking runs inside the submitted job rather than directly in this
                // call, with a new SegmentTrackingHandler for each event.
                sdkInstance.taskHandler.submit(Job(TAG_TRACK_EVENT_SEGMENT, false) {
                    SegmentTrackingHandler().trackEvent(context, eventName, eventAttributes, sdkInstance)
                })
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG trackEvent() : " }
        }
    }

    /** @suppress */
    fun trackUserAttribute(userAttributesMap: Map<String, Any?>?, appId: String) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: run {
            Logger.print(LogLevel.ERROR) { "$TAG trackUserAttribute(): Instance not initialised." }
            return
        }
        try {

            // A null map is dropped without a log, while an empty map is still submitted for
            // SEGMENT.
            if (userAttributesMap == null) return
            if (partner == IntegrationPartner.SEGMENT) {
                sdkInstance.taskHandler.submit(Job(TAG_TRACK_USER_ATTRIBUTE_SEGMENT, false) {
                    SegmentTrackingHandler().trackUserAttribute(context, sdkInstance, userAttributesMap)
                })
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG trackUserAttribute() : " }
        }
    }

    /** @suppress */
    fun onActivityStart(activity: Activity) {
    }

    /** @suppress */
    fun onActivityResumed(activity: Activity) {
    }

    /** @suppress */
    fun onActivityStop(activity: Activity) {
    }

    /** @suppress */
    fun initialize(appId: String, application: Application) {
        Logger.print { "$TAG initialize() : App-Id: $appId" }

        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: run {
            Logger.print(LogLevel.ERROR) { "$TAG initialize(): Instance not initialised." }
            return
        }
        try {
            // Lifecycle callbacks are registered for every resolved instance, whatever the
            // partner.
            CoreInstanceProvider.getControllerForInstance(sdkInstance).registerApplicationCallbacks(application)

            // Config is synced only when the instance reports a partner integration, using the
            // sync interval from its remote config.
            if (sdkInstance.hasPartnerIntegration()) {
                CoreInstanceProvider.getControllerForInstance(sdkInstance)
                    .syncConfig(context, sdkInstance.remoteConfig.syncInterval)
            }
        } catch (t: Throwable) {
            Logger.print(LogLevel.ERROR, t) { "$TAG initialize() : " }
        }
    }

    /* @suppress */
    fun onActivitySavedInstance(activity: Activity?, outState: Bundle?) {
    }

    /** @suppress */
    fun trackAnonymousId(anonymousId: String?, appId: String) {
        val sdkInstance = SdkInstanceManager.getInstanceForAppId(appId) ?: run {
            Logger.print(LogLevel.ERROR) { "$TAG trackAnonymousId(): Instance not initialised." }
            return
        }
        try {
            // Both checks return silently. After the isNullOrBlank check, anonymousId is
            // smart-cast to a non-null String for the calls below.
            if (!sdkInstance.hasPartnerIntegration()) return
            if (anonymousId.isNullOrBlank()) return
            // The id is stored before the attribute is set. If the private overload throws for an
            // unsupported partner, the id stays stored and the exception is logged by the catch
            // below.
            CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                .storePartnerIntegrationUniqueId(anonymousId)
            trackAnonymousId(sdkInstance, anonymousId)
        } catch (t: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$TAG trackAnonymousId() : " }
        }
    }

    /**
     * The attribute key comes from the instance's configured integrationPartner, not from this
     * helper's partner field. A helper built for SEGMENT on an instance configured for M_PARTICLE
     * therefore writes the M_PARTICLE id attribute. Any partner other than SEGMENT or M_PARTICLE
     * throws UnsupportedOperationException to the caller.
     */
    @Throws(UnsupportedOperationException::class)
    private fun trackAnonymousId(sdkInstance: SdkInstance, anonymousId: String) {
        MoEAnalyticsHelper.setUserAttribute(
            context, when (sdkInstance.initConfig.integrationPartner) {
                IntegrationPartner.SEGMENT -> CoreConstants.USER_ATTRIBUTE_SEGMENT_ID
                IntegrationPartner.M_PARTICLE -> CoreConstants.USER_ATTRIBUTE_M_PARTICLE_ID
                else -> throw UnsupportedOperationException("Integration Partner Not Supported.")
            }, anonymousId, sdkInstance.instanceMeta.instanceId
        )
    }
}
