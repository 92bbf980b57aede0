/*
 * Turns events, user attributes, the unique id, aliases and device attributes into data points
 * stored for the instance, filtered by the remote config. trackEvent runs on the caller's thread
 * and starts a sync either for a flush event or when the batch size is reached. Attribute, unique
 * id, alias and device-attribute calls run as jobs on the instance's task handler, and each job
 * logs its own errors. A new unique id that differs from the stored one forces a logout before it
 * is tracked. Identity attributes pass through the user identification handler, which decides when
 * the tracking lambda runs.
 */
package com.moengage.core.internal.data

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreEvaluator
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.TAG_SET_ALIAS
import com.moengage.core.internal.TAG_SET_UNIQUE_ID
import com.moengage.core.internal.TAG_TRACK_DEVICE_ATTRIBUTE
import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.executor.Job
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.AttributeType
import com.moengage.core.internal.model.DeviceAttribute
import com.moengage.core.internal.model.Event
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.entity.AttributeEntity
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.model.AppStatus
import java.util.Date

/**
 * Tracks events and user and device attributes as data points of the instance. Runs on the
 * caller's (worker) thread.
 */
internal class DataTrackingHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_DataTrackingHandler"

    private val evaluator = CoreEvaluator()

    /**
     * Events stored since the last count-triggered sync.
     */
    private var eventCount = 0

    fun trackEvent(context: Context, eventName: String, properties: Properties) {
        sdkInstance.logger.log { "$tag trackEvent() : Event: $eventName" }
        val config = sdkInstance.remoteConfig.dataTrackingConfig
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // This is checked first: with the account or SDK disabled, nothing is stored, not even
        // whitelisted events.
        if (!sdkInstance.remoteConfig.isAppEnabled || !repository.isSdkEnabled()) {
            sdkInstance.logger.log { "$tag trackEvent() : Account or SDK disabled, $eventName dropped." }
            return
        }
        // Whitelisted events are tracked even when the user opted out of data tracking.
        if (repository.getDevicePreferences().isDataTrackingOptedOut &&
            !config.gdprWhitelistEvents.contains(eventName)
        ) {
            sdkInstance.logger.log { "$tag trackEvent() : Data tracking opted out, $eventName dropped." }
            return
        }
        // Denial is checked after the opt-out whitelist, so an event that is whitelisted but also
        // denied is still dropped.
        if (config.deniedEvents.contains(eventName)) {
            sdkInstance.logger.log { "$tag trackEvent() : $eventName is denied, dropped." }
            return
        }
        val event = Event(eventName, properties.getPayload())
        // The event is stored before observers are notified and before any sync starts, so a sync
        // it triggers includes the event itself.
        writeDataPointToStorage(context, event, sdkInstance)
        Notifier.onEventTracked(sdkInstance, event)
        // A flush event syncs at once and resets the counter without being counted itself.
        if (config.flushEvents.contains(eventName)) {
            eventCount = 0
            ReportsManager.batchAndSyncDataAsync(
                context,
                sdkInstance,
                ReportSyncTriggerPoint.EVENT_TRIGGERED_DATA_FLUSH
            )
            return
        }
        // Example: with batchSize 30, the 30th stored non-flush event since the last reset starts
        // a sync and sets the counter back to 0. With a batchSize of 0 or less, every such event
        // starts a sync.
        if (++eventCount >= config.batchSize) {
            eventCount = 0
            ReportsManager.batchAndSyncDataAsync(
                context,
                sdkInstance,
                ReportSyncTriggerPoint.EVENT_BATCH_COUNT_LIMIT_REACHED
            )
        }
    }

    /**
     * Denied attributes are dropped, the unique id goes through [setUniqueId] and identity
     * attributes also update the user identities. Runs as a job.
     */
    fun setUserAttribute(context: Context, attribute: Attribute) {
        submitJob("SET_USER_ATTRIBUTE") { trackUserAttributeIfAllowed(context, attribute) }
    }

    private fun trackUserAttributeIfAllowed(context: Context, attribute: Attribute) {
        sdkInstance.logger.log { "$tag setUserAttribute() : $attribute" }
        if (!isDataTrackingEnabled(context, sdkInstance)) return
        if (!evaluator.canTrackAttribute(attribute, sdkInstance.remoteConfig.dataTrackingConfig.deniedAttributes)) {
            sdkInstance.logger.log { "$tag setUserAttribute() : ${attribute.name} is denied, dropped." }
            return
        }
        // A unique id that arrives as an ordinary attribute is handled inside this job through
        // updateUniqueId, so it still gets the validation and logout check.
        if (attribute.name == CoreConstants.USER_ATTRIBUTE_UNIQUE_ID) {
            updateUniqueId(context, attribute)
            return
        }
        // The lambda is handed over, so for identity attributes the identification handler
        // controls when the attribute is written.
        trackAsIdentityIfRequired(context, attribute) { trackUserAttribute(context, attribute) }
    }

    /**
     * An id matching the blocked patterns is dropped; a different id from the stored one logs the
     * current user out first. Runs as a job.
     */
    fun setUniqueId(context: Context, attribute: Attribute) {
        submitJob(TAG_SET_UNIQUE_ID) { updateUniqueId(context, attribute) }
    }

    private fun updateUniqueId(context: Context, attribute: Attribute) {
        sdkInstance.logger.log { "$tag setUniqueId() : $attribute" }
        if (!isDataTrackingEnabled(context, sdkInstance)) return
        // The value is converted to a string and trimmed, so " abc " and "abc" count as the same
        // id.
        val uniqueId = attribute.value.toString().trim()
        if (!evaluator.isValidUniqueId(sdkInstance.remoteConfig.dataTrackingConfig.blockedUniqueIdRegex, uniqueId)) {
            sdkInstance.logger.log { "$tag setUniqueId() : $uniqueId is not a valid unique id." }
            return
        }
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val storedUniqueId = repository.getUserAttributeUniqueId()
        // Setting the same id again does nothing: no tracking, no notification and no sync.
        if (storedUniqueId == uniqueId) {
            sdkInstance.logger.log { "$tag setUniqueId() : Unique id already set." }
            return
        }
        // Only an id that replaces an existing one forces a logout, and that logout runs
        // synchronously on this job's thread. The first id set for a user is tracked without a
        // logout.
        if (storedUniqueId != null) {
            CoreInstanceProvider.getControllerForInstance(sdkInstance).logoutHandler
                .handleLogout(context, true)
        }
        val uniqueIdAttribute = Attribute(CoreConstants.USER_ATTRIBUTE_UNIQUE_ID, uniqueId, AttributeType.GENERAL)
        // The attribute write and the storing of the id both sit inside the lambda, so with
        // identity handling the id is stored only when the identification handler runs it.
        trackAsIdentityIfRequired(context, uniqueIdAttribute) {
            trackUserAttribute(context, uniqueIdAttribute)
            repository.storeUserAttributeUniqueId(uniqueId)
        }
        // Runs once trackAsIdentityIfRequired has returned; the sync itself is asynchronous.
        Notifier.onUserUniqueIdSet(sdkInstance, uniqueId)
        ReportsManager.batchAndSyncDataAsync(
            context,
            sdkInstance,
            ReportSyncTriggerPoint.SET_USER_ATTRIBUTE_UNIQUE_ID
        )
    }

    /**
     * Changes the stored unique id to [attribute]'s value without a logout. With no id stored yet
     * this is the same as [setUniqueId]. Runs as a job.
     */
    fun setAlias(context: Context, attribute: Attribute) {
        submitJob(TAG_SET_ALIAS) { updateAlias(context, attribute) }
    }

    private fun updateAlias(context: Context, attribute: Attribute) {
        sdkInstance.logger.log { "$tag setAlias() : $attribute" }
        if (!isDataTrackingEnabled(context, sdkInstance)) return
        val alias = attribute.value.toString().trim()
        if (!evaluator.isValidUniqueId(sdkInstance.remoteConfig.dataTrackingConfig.blockedUniqueIdRegex, alias)) {
            sdkInstance.logger.log { "$tag setAlias() : $alias is not a valid alias." }
            return
        }
        val currentUniqueId = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
            .getUserAttributeUniqueId()
        // With no current id, the alias becomes the first unique id through the full unique-id
        // path, including its sync.
        if (currentUniqueId == null) {
            updateUniqueId(context, Attribute(CoreConstants.USER_ATTRIBUTE_UNIQUE_ID, alias, AttributeType.GENERAL))
            return
        }
        // An alias equal to the current id does nothing.
        if (currentUniqueId == alias) return
        // Stored before the identity changes, so the alias reaches the server under the current id.
        writeUserAttribute(context, Attribute(CoreConstants.USER_ATTRIBUTE_UNIQUE_ID, alias, AttributeType.GENERAL))
        // The alias is written without the cache check in trackUserAttribute. This method does not
        // change the repository's stored unique id; the identification handler receives the old
        // and the new value.
        CoreInstanceProvider.getControllerForInstance(sdkInstance).userIdentificationHandler
            .onAliasTracked(context, currentUniqueId, alias)
    }

    /**
     * Tracks INSTALL or UPDATE with the app's version code, unless the event is denied remotely.
     */
    fun trackInstallOrUpdate(context: Context, status: AppStatus) {
        sdkInstance.logger.log { "$tag trackInstallOrUpdate() : $status" }
        // Any status other than INSTALL is tracked as an UPDATE.
        val eventName = if (status == AppStatus.INSTALL) {
            CoreConstants.EVENT_APP_INSTALL
        } else {
            CoreConstants.EVENT_APP_UPDATE
        }
        if (sdkInstance.remoteConfig.dataTrackingConfig.appStatusDeniedEvents.contains(eventName)) {
            sdkInstance.logger.log { "$tag trackInstallOrUpdate() : $eventName is denied." }
            return
        }
        val versionCode = GlobalCache.getAppMeta(context).versionCode
        val properties = Properties()
        if (status == AppStatus.INSTALL) {
            properties.addAttribute(CoreConstants.VERSION, versionCode)
                .addAttribute(CoreConstants.TIME_OF_INSTALL, Date(currentMillis()))
        } else {
            properties.addAttribute(CoreConstants.TO_VERSION, versionCode)
                .addAttribute(CoreConstants.TIME_OF_UPDATE, Date(currentMillis()))
        }
        // The event goes through trackEvent's checks, so a disabled SDK or an opt-out can still
        // drop it.
        trackEvent(context, eventName, properties)
    }

    /**
     * Sends the attribute only when it changed since it was last sent, or when
     * [shouldIgnoreCachedValue] is true. Runs as a job.
     */
    fun trackDeviceAttribute(context: Context, attribute: Attribute, shouldIgnoreCachedValue: Boolean) {
        submitJob(TAG_TRACK_DEVICE_ATTRIBUTE) { writeDeviceAttribute(context, attribute, shouldIgnoreCachedValue) }
    }

    private fun writeDeviceAttribute(context: Context, attribute: Attribute, shouldIgnoreCachedValue: Boolean) {
        sdkInstance.logger.log { "$tag trackDeviceAttribute() : $attribute" }
        if (!isDataTrackingEnabled(context, sdkInstance)) return
        if (sdkInstance.remoteConfig.dataTrackingConfig.deniedDeviceAttributes.contains(attribute.name)) {
            sdkInstance.logger.log { "$tag trackDeviceAttribute() : ${attribute.name} is denied." }
            return
        }
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // The new value is turned into a string, and that string form is what gets compared with
        // the stored attribute.
        val deviceAttribute = DeviceAttribute(attribute.name, attribute.value.toString())
        // Example: with shouldIgnoreCachedValue true, even an unchanged value is sent; with false,
        // the value is sent only when the evaluator finds it differs from the stored one.
        if (!shouldIgnoreCachedValue &&
            !evaluator.shouldSendAttribute(deviceAttribute, repository.getDeviceAttributeByName(attribute.name))
        ) {
            sdkInstance.logger.log { "$tag trackDeviceAttribute() : ${attribute.name} not changed." }
            return
        }
        writeDataPointToStorage(
            context,
            Event(CoreConstants.EVENT_ACTION_DEVICE_ATTRIBUTE, attributeToJson(attribute)),
            sdkInstance
        )
        // The attribute is stored after its data point is written, so the next call compares
        // against the value just sent.
        repository.addOrUpdateDeviceAttribute(deviceAttribute)
    }

    fun onRemoteConfigUpdate(context: Context) {
        CoreInstanceProvider.getControllerForInstance(sdkInstance).userIdentificationHandler
            .onRemoteConfigUpdate(context)
    }

    /**
     * Exceptions are caught inside the job, so a failing call is logged under its tag instead of
     * escaping into the task handler.
     */
    private fun submitJob(jobTag: String, block: () -> Unit) {
        sdkInstance.taskHandler.submit(Job(jobTag, false) {
            try {
                block()
            } catch (t: Throwable) {
                sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag $jobTag : " }
            }
        })
    }

    private fun trackAsIdentityIfRequired(context: Context, attribute: Attribute, trackAttribute: () -> Unit) {
        val identityHandler = CoreInstanceProvider.getControllerForInstance(sdkInstance).userIdentificationHandler
        if (identityHandler.isUserAttributeAnIdentity(attribute)) {
            identityHandler.onUserAttributeTracked(context, attribute, trackAttribute)
        } else {
            trackAttribute()
        }
    }

    /**
     * An attribute equal to the cached one is sent again only after the remote cache time.
     */
    private fun trackUserAttribute(context: Context, attribute: Attribute) {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // A Date is stored as its epoch milliseconds, and getDataType then sees that long rather
        // than the Date.
        val value = if (attribute.value is Date) attribute.value.time else attribute.value
        val trackedAttribute = AttributeEntity(
            attribute.name,
            value.toString(),
            currentMillis(),
            getDataType(value).name
        )
        // The remote cache time is multiplied by 1000 to get milliseconds, the unit of
        // currentMillis. Example: a cache time of 60 gives a window of 60000.
        if (!evaluator.shouldTrackAttribute(
                trackedAttribute,
                repository.getAttributeByName(attribute.name),
                sdkInstance.remoteConfig.dataTrackingConfig.userAttributeCacheTime * 1000
            )
        ) {
            sdkInstance.logger.log { "$tag trackUserAttribute() : ${attribute.name} already sent." }
            return
        }
        writeUserAttribute(context, attribute)
        // The new cache entry carries the current time, which restarts the cache window for this
        // attribute.
        repository.addOrUpdateAttribute(trackedAttribute)
    }

    /**
     * Writes the data point and notifies observers without any cache check. trackUserAttribute and
     * updateAlias both call it.
     */
    private fun writeUserAttribute(context: Context, attribute: Attribute) {
        val properties = Properties().addAttribute(attribute.name, attribute.value)
        writeDataPointToStorage(
            context,
            Event(CoreConstants.EVENT_ACTION_USER_ATTRIBUTE, properties.getPayload()),
            sdkInstance
        )
        Notifier.onUserAttributeTracked(sdkInstance, attribute)
    }
}
