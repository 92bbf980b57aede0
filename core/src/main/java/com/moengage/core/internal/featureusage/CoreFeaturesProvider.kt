/*
 * Records which source the SDK's initialisation config came from as a feature-usage entry, handing
 * it to the per-instance FeaturesUsageTracker, which applies it on the task handler.
 */
package com.moengage.core.internal.featureusage

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance

/**
 * Tracks usage of Core SDK features.
 */
internal class CoreFeaturesProvider(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) {
    private val tag = "Core_CoreFeaturesProvider"

    fun trackInitialisationConfigUsage() {
        try {
            sdkInstance.logger.log(
                message = { "$tag trackInitialisationConfigUsage(): " },
            )
            FeaturesUsageTracker.getInstance(context, sdkInstance).apply {
                // The value is the source enum constant's name in lower case, and the tracker only
                // flags a change when it differs from what it already holds; any error here is
                // logged and swallowed.
                addUsageInfo(
                    mapOf(
                        "initialisationConfigSource" to
                                sdkInstance.initConfig.source.name.lowercase(),
                    ),
                )
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t,
                message = { "$tag trackInitialisationConfigUsage(): " },
            )
        }
    }
}
