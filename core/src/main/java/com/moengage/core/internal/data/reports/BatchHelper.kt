/*
 * Turns stored data points into size-limited report batches and persists them, repeating until no
 * data points remain. createAndSaveBatches reads a page of data points, createBatch wraps as many
 * as fit around a header JSON, the batch is written, and every consumed point is deleted before
 * the next page is read. The header is built by createBatchJson from createBatchMeta and
 * getSdkIdentifiers, and addUsageMeta adds feature usage and, when the stored sync version calls
 * for it, the integrated module versions. Both the batch number and the usage sync version are
 * kept in the repository, so every call moves them forward.
 */
package com.moengage.core.internal.data.reports

import android.content.Context
import androidx.annotation.WorkerThread
import com.moengage.core.BuildConfig
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.analytics.trafficSourceToJson
import com.moengage.core.internal.cards.CardManager
import com.moengage.core.internal.campaignscore.CampaignsCoreManager
import com.moengage.core.internal.data.calculateSize
import com.moengage.core.internal.data.devicePreferencesJson
import com.moengage.core.internal.data.identifierJson
import com.moengage.core.internal.data.shouldTrackUsageMetaData
import com.moengage.core.internal.debugger.IntegrationVerifierManager
import com.moengage.core.internal.debugger.SDKDebuggerManager
import com.moengage.core.internal.featureusage.FeaturesUsageTracker
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.inapp.InAppManager
import com.moengage.core.internal.inbox.InboxManager
import com.moengage.core.internal.inbox.ui.InboxUIManager
import com.moengage.core.internal.location.GeofenceManager
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.analytics.UserSession
import com.moengage.core.internal.model.database.entity.BatchEntity
import com.moengage.core.internal.model.database.entity.DataPointEntity
import com.moengage.core.internal.model.reports.BatchCreationMeta
import com.moengage.core.internal.model.reports.IntegratedModuleBatchMeta
import com.moengage.core.internal.model.reports.ReportBatch
import com.moengage.core.internal.model.reports.ReportBatchMeta
import com.moengage.core.internal.model.reports.SdkIdentifiers
import com.moengage.core.internal.push.PushManager
import com.moengage.core.internal.push.pushamp.PushAmpManager
import com.moengage.core.internal.rtt.RttManager
import com.moengage.core.internal.security.SecurityManager
import com.moengage.core.internal.storage.encrypted.EncryptedStorageManager
import com.moengage.core.internal.triggerevaluator.TriggerEvaluatorManager
import com.moengage.core.internal.utils.currentISOTime
import com.moengage.core.internal.utils.mapModuleInfoWithName
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

// Max size of a single batch, in bytes.
internal const val MAX_SINGLE_BATCH_SIZE = 195 * 1024

/**
 * Keyed by module identifier; an identifier not listed here has no mapping.
 */
internal val customIntegratedModuleMapper = mapOf("moe-android-sdk" to "moeSdk")

/**
 * Keys written into the batch's SDK meta object built by createBatchJson and addUsageMeta.
 */
private const val REQUEST_ATTR_SOURCE = "source"
private const val REQUEST_ATTR_SESSION = "session"
private const val INTEGRATED_MODULES_META_KEY = "integratedModules"
private const val INTEGRATED_MODULE_APP_VERSION_KEY = "app"
private const val REQUEST_ATTR_FEATURES_USAGE = "featuresUsage"

/**
 * Moves stored data points into report batches (BATCH_DATA), each at most
 * [MAX_SINGLE_BATCH_SIZE] bytes.
 */
internal class BatchHelper(private val sdkInstance: SdkInstance) {

    private val tag = "Core_BatchHelper"

    /**
     * Must run off the main thread; it loops over storage until a read returns no data points, a
     * write fails, or a pass consumes nothing.
     */
    @WorkerThread
    fun createAndSaveBatches(context: Context, userSession: UserSession?) {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        while (true) {
            // At most REPORTS_BATCH_SIZE points are read per pass; points that did not fit into
            // the previous batch are still stored and come back here.
            val dataPoints = repository.getDataPoints(CoreConstants.REPORTS_BATCH_SIZE)
            if (dataPoints.isEmpty()) return
            val creationMeta = createBatch(context, dataPoints, userSession)
            sdkInstance.logger.log {
                "$tag createAndSaveBatches() : batched: ${creationMeta.batchedEvents.size}, dropped: ${creationMeta.droppedEvents.size}"
            }
            val batch = creationMeta.batch
            // Points are deleted only after the batch is written, so when the write reports -1 the
            // loop stops and those points stay stored for a later run; a null batch (every point
            // dropped) skips the write.
            if (batch != null && repository.writeBatch(BatchEntity(-1, batch)) == -1L) {
                sdkInstance.logger.log(LogLevel.ERROR) { "$tag createAndSaveBatches() : Batch not stored." }
                return
            }
            // Dropped points are deleted as well, because a point too big for an empty batch would
            // otherwise be read again on every pass.
            val processed = creationMeta.batchedEvents + creationMeta.droppedEvents
            // Ends the loop if a pass consumed nothing, so the same rows are not fetched again
            // forever.
            if (processed.isEmpty()) return
            repository.deleteInteractionData(processed)
        }
    }

    /**
     * Takes data points in order while the batch stays within the size limit. A data point that
     * does not fit into an otherwise empty batch is dropped.
     */
    private fun createBatch(
        context: Context,
        dataPoints: List<DataPointEntity>,
        userSession: UserSession?
    ): BatchCreationMeta {
        // The header is built before any point is added and is the same whichever points end up in
        // the batch.
        val reportBatch = ReportBatch(dataPoints, createBatchMeta(context, userSession), getSdkIdentifiers(context))
        val batchJson = createBatchJson(context, reportBatch)
        // The running size starts at the header's size; each accepted point adds the size of its
        // details string.
        var batchSize = calculateSize(batchJson.toString())
        val viewsInfo = JSONArray()
        val batchedEvents = mutableListOf<DataPointEntity>()
        val droppedEvents = mutableListOf<DataPointEntity>()
        for (dataPoint in dataPoints) {
            val dataPointSize = calculateSize(dataPoint.details)
            // Example with a 1000-byte header and the 199680-byte limit: points of 250000, 50000
            // and 160000 bytes give drop (251000 over), accept (51000), then stop (211000 over),
            // leaving the third point in storage.
            if (batchSize + dataPointSize > MAX_SINGLE_BATCH_SIZE) {
                // Too big even for an empty batch: it could never be sent.
                if (batchedEvents.isEmpty()) {
                    droppedEvents.add(dataPoint)
                    continue
                }
                // Stopping keeps the points in order; the rest of the page stays stored and is
                // read on the next pass.
                break
            }
            viewsInfo.put(JSONObject(dataPoint.details))
            batchSize += dataPointSize
            batchedEvents.add(dataPoint)
        }
        // Only reached when every point was dropped; the caller then stores no batch but still
        // deletes the dropped points.
        if (batchedEvents.isEmpty()) return BatchCreationMeta(null, droppedEvents, batchedEvents)
        batchJson.put(CoreConstants.ATTR_INTERACTION_VIEWS_COUNT, viewsInfo.length())
            .put(CoreConstants.ATTR_INTERACTION_VIEWS_INFO, viewsInfo)
        return BatchCreationMeta(batchJson, droppedEvents, batchedEvents)
    }

    /**
     * The stored batch number goes up by one on every call, including calls whose batch later
     * comes out null.
     */
    private fun createBatchMeta(context: Context, userSession: UserSession?): ReportBatchMeta {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val batchNumber = repository.getStoredBatchNumber() + 1
        repository.storeBatchNumber(batchNumber)
        return ReportBatchMeta(
            repository.getDevicePreferences(),
            UUID.randomUUID().toString(),
            currentISOTime(),
            userSession,
            !repository.isDeviceRegistered(),
            CoreInstanceProvider.getConfigurationCache(sdkInstance).integrations,
            batchNumber
        )
    }

    /**
     * The partner unique id is only looked up when an integration partner is configured, and is
     * null otherwise.
     */
    private fun getSdkIdentifiers(context: Context): SdkIdentifiers {
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        return SdkIdentifiers(
            repository.getUserAttributeUniqueId(),
            sdkInstance.initConfig.integrationPartner?.let { repository.getPartnerIntegrationUniqueId(it) },
            repository.getCurrentUserId(),
            repository.getUserIdentity(),
            repository.getPreviousUserIdentity()
        )
    }

    /**
     * Builds the request header; optional parts are left out rather than written empty.
     */
    private fun createBatchJson(context: Context, reportBatch: ReportBatch): JSONObject {
        val batchMeta = reportBatch.batchMeta
        val meta = JSONObject()
            .put(CoreConstants.ATTR_BATCH_ID, batchMeta.batchId)
            .put(CoreConstants.REQUEST_ATTR_REQUEST_TIME, batchMeta.requestTime)
            .put(ATTR_REPORT_ADD_BATCH_NUMBER, batchMeta.batchNumber)
        // Device preferences are added only when their JSON has at least one key.
        batchMeta.preferences?.let { preferences ->
            val preferencesJson = devicePreferencesJson(preferences)
            if (preferencesJson.length() > 0) meta.put(CoreConstants.REQUEST_ATTR_DEVICE_PREFERENCE, preferencesJson)
        }
        // The traffic source goes in as a one-element array and only when it converts to JSON; the
        // session id and start time are always added for a session.
        batchMeta.userSession?.let { session ->
            trafficSourceToJson(session.source)?.let { meta.put(REQUEST_ATTR_SOURCE, JSONArray().put(it)) }
            meta.put(
                REQUEST_ATTR_SESSION,
                JSONObject().put("session_id", session.sessionId).put("start_time", session.startTime)
            )
        }
        if (batchMeta.integrations.isNotEmpty()) {
            val integrations = JSONArray()
            batchMeta.integrations.forEach {
                integrations.put(
                    JSONObject().put(CoreConstants.ATTR_INTEGRATION_TYPE, it.type)
                        .put(CoreConstants.ATTR_INTEGRATION_VERSION, it.version)
                )
            }
            meta.put(CoreConstants.ATTR_INTEGRATIONS, integrations)
        }
        // isDeviceAddPending is true when the device is not registered, which is sent as a
        // "failure" device add response.
        if (batchMeta.isDeviceAddPending) meta.put(CoreConstants.ATTR_DEVICE_ADD_RESPONSE, "failure")
        addUsageMeta(context, meta)
        // The request id is a fresh UUID, separate from the batch id in the meta object.
        val batchJson = JSONObject()
            .put(CoreConstants.ATTR_SDK_META, meta)
            .put(CoreConstants.REQUEST_HEADER_REQUEST_ID, UUID.randomUUID().toString())
        val identifiers = identifierJson(reportBatch.sdkIdentifiers, sdkInstance.initConfig.integrationPartner)
        // Identifiers are added only when identifierJson yields at least one key.
        if (identifiers.length() > 0) batchJson.put(CoreConstants.ATTR_SDK_IDENTIFIERS, identifiers)
        return batchJson
    }

    /**
     * The integrated modules are sent once per app version; the feature usage whenever it
     * changed or the version did.
     */
    private fun addUsageMeta(context: Context, meta: JSONObject) {
        // The last sync version read here controls both the feature usage returned and whether
        // module versions are sent.
        val repository = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val appMeta = GlobalCache.getAppMeta(context)
        val moduleBatchMeta = IntegratedModuleBatchMeta(
            getIntegratedModules(),
            repository.getUsageMetaDataSyncVersion(),
            appMeta
        )
        val featureUsage = FeaturesUsageTracker.getInstance(context, sdkInstance)
            .getUsage(moduleBatchMeta.lastIntegratedModulesSyncVersion, appMeta.versionCode)
        // Feature usage is added only when the tracker returns a non-empty map.
        if (featureUsage.isNotEmpty()) {
            meta.put(REQUEST_ATTR_FEATURES_USAGE, JSONObject(featureUsage))
        }
        if (!moduleBatchMeta.lastIntegratedModulesSyncVersion.shouldTrackUsageMetaData(appMeta.versionCode)) {
            return
        }
        // Each module is renamed through customIntegratedModuleMapper; if two entries map to the
        // same name, JSONObject.put keeps the later version.
        val modules = JSONObject()
        moduleBatchMeta.integratedModulesInfo.forEach {
            val moduleInfo = it.mapModuleInfoWithName(customIntegratedModuleMapper)
            modules.put(moduleInfo.name, moduleInfo.version)
        }
        // The app's version name is sent under "app" next to the module versions.
        modules.put(INTEGRATED_MODULE_APP_VERSION_KEY, moduleBatchMeta.appMeta.versionName)
        meta.put(INTEGRATED_MODULES_META_KEY, modules)
        // Storing the current version code here makes later batches skip the module list until
        // shouldTrackUsageMetaData allows it again; this happens before the batch is written.
        repository.storeUsageMetaDataSyncVersion(appMeta.versionCode)
    }

    /**
     * The core SDK entry comes first, followed by the lists from each module manager in a fixed
     * order.
     */
    private fun getIntegratedModules(): List<ModuleInfo> =
        listOf(ModuleInfo("moe-android-sdk", BuildConfig.MOENGAGE_CORE_VERSION)) +
            PushManager.getModuleInfo() + PushAmpManager.getModuleInfo() + RttManager.getModuleInfo() +
            CardManager.getModuleInfo() + InAppManager.getModuleInfo() + GeofenceManager.getModuleInfo() +
            InboxManager.getModuleInfo() + InboxUIManager.getModuleInfo() + SecurityManager.getModuleInfo() +
            EncryptedStorageManager.getModuleInfo() + SDKDebuggerManager.getModuleInfo() +
            IntegrationVerifierManager.getModuleInfo() + CampaignsCoreManager.getModuleInfo() +
            TriggerEvaluatorManager.getModuleInfo()
}
