/*
 * Keeps one in-memory map of feature name to latest value per SDK instance, backed by the
 * instance's repository. setupUsageTracker, on the task handler, either empties the stored map
 * when the stored sync version differs from currentVersion or loads it into memory. addUsageInfo
 * queues updates that change the map and raise a dirty flag, and getUsage, on a worker thread,
 * saves the map and clears the flag when a sync is due. The companion caches one tracker per
 * instance id.
 */
package com.moengage.core.internal.featureusage

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.data.shouldTrackUsageMetaData
import com.moengage.core.internal.model.SdkInstance

/**
 * Stores the usage of different featuresUsage in a persistent storage and retrieves them when
 * needed. It tracks only the latest value for any feature.
 */
internal class FeaturesUsageTracker private constructor(
    private val sdkInstance: SdkInstance,
    private val context: Context,
) {
    private val tag = "Core_FeaturesUsageTracker"

    /**
     * Holds only the latest value per key; filled from storage by setupUsageTracker and written
     * back whole by getUsage.
     */
    private val usageInfos = mutableMapOf<String, String>()

    /**
     * Set when addUsageInfo changes a value and cleared after getUsage saves the map; while set,
     * shouldTrackFeatureUsage returns true whatever the versions are.
     */
    private var hasUsageInfoUpdated = false

    internal fun setupUsageTracker(currentVersion: Int) {
        sdkInstance.taskHandler.submitRunnable {
            sdkInstance.logger.log(
                message = { "$tag setupUsageTracker(): " },
            )
            try {
                val repository = CoreInstanceProvider.getRepositoryForInstance(
                    context,
                    sdkInstance,
                )
                // On a mismatch the persisted map is emptied and nothing is loaded; on a match the
                // stored entries are merged into memory.
                if (repository.getUsageMetaDataSyncVersion() != currentVersion) {
                    sdkInstance.logger.log(
                        message = {
                            "$tag setupUsageTracker(): resetting feature usage tracking"
                        },
                    )
                    repository.saveFeatureUsageInfo(emptyMap())
                } else {
                    usageInfos.putAll(repository.getFeatureUsageInfo())
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(
                    LogLevel.ERROR,
                    t,
                    message = { "$tag setupUsageTracker(): " },
                )
            }
        }
    }

    fun addUsageInfo(usageInfo: Map<String, String>) {
        sdkInstance.taskHandler.submitRunnable {
            sdkInstance.logger.log(
                message = { "$tag addUsageInfo(): $usageInfo" },
            )
            try {
                for ((key, value) in usageInfo) {
                    // Only new or different values count, so adding "a" to "1" when "a" is already
                    // "1" leaves the map and the flag untouched.
                    if (usageInfos[key] != value) {
                        sdkInstance.logger.log(
                            LogLevel.DEBUG,
                            message = { "$tag addUsageInfo(): Adding key $key with value $value" },
                        )
                        usageInfos[key] = value
                        hasUsageInfoUpdated = true
                    }
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(
                    LogLevel.ERROR,
                    t,
                    message = { "$tag addUsageInfo(): " },
                )
            }
        }
    }

    /**
     * Retrieves all the feature usages stored till now. If there is no need to sync the feature
     * usage or an error occurs, an empty map will be returned.
     */
    @WorkerThread
    internal fun getUsage(
        lastSyncVersion: Int,
        currentVersion: Int,
    ): Map<String, String> {
        try {
            sdkInstance.logger.log(
                message = { "$tag getUsage(): " },
            )
            // A pending change or the version check on lastSyncVersion decides; otherwise the
            // caller gets an empty map and nothing is written.
            if (!shouldTrackFeatureUsage(lastSyncVersion, currentVersion)) {
                sdkInstance.logger.log(
                    message = { "$tag getUsage(): no need to sync feature usage" },
                )
                return emptyMap()
            }

            val repository = CoreInstanceProvider
                .getRepositoryForInstance(context, sdkInstance)

            // The whole in-memory map is saved before it is returned, and the flag is reset so the
            // next call depends on versions alone until addUsageInfo changes something again.
            repository.saveFeatureUsageInfo(usageInfos)

            hasUsageInfoUpdated = false
            sdkInstance.logger.log(
                message = { "$tag getUsage(): Returning usage info $usageInfos" },
            )
            return usageInfos
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t,
                message = { "$tag getUsage(): " },
            )
        }
        // Reached only after an exception; the flag stays set if the failure came before it was
        // reset.
        return emptyMap()
    }

    @WorkerThread
    internal fun shouldTrackFeatureUsage(lastSyncVersion: Int, currentVersion: Int): Boolean {
        return hasUsageInfoUpdated || lastSyncVersion.shouldTrackUsageMetaData(currentVersion)
    }


    companion object {
        private val instanceProvider = CachedInstanceProvider<FeaturesUsageTracker>()

        fun getInstance(
            context: Context,
            sdkInstance: SdkInstance,
        ): FeaturesUsageTracker {
            // One tracker per instance id; later calls with another context reuse the tracker
            // created first.
            return instanceProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
                FeaturesUsageTracker(sdkInstance, context)
            }
        }

        /**
         * Intended only for cleaning up instances in the unit tests.
         */
        @VisibleForTesting
        internal fun clearInstance() {
            instanceProvider.clear()
        }

        /**
         * Drops the cached tracker so the next getInstance for that id builds a new one with an
         * empty map.
         */
        internal fun removeInstance(instanceId: String) {
            instanceProvider.removeInstance(instanceId)
        }
    }
}
