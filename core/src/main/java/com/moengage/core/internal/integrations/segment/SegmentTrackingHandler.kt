/*
 * Forwards events and user attributes into the SDK instance passed with each call. Event
 * attributes in a JSONObject become Properties, with date strings stored as ISO dates, and go to
 * that instance's controller. For user attributes, a non-blank segment id value is first saved
 * through the instance repository. Each non-null entry is then set as a user attribute, again
 * splitting date strings from other values. Each public method catches and logs its own exceptions
 * instead of throwing them.
 */
package com.moengage.core.internal.integrations.segment

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.Properties
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.isDate
import org.json.JSONObject

class SegmentTrackingHandler {

    private val tag = "Core_SegmentTrackingHandler"

    fun trackEvent(
        context: Context,
        eventName: String,
        attributes: JSONObject,
        sdkInstance: SdkInstance
    ) {
        try {
            sdkInstance.logger.log {
                "$tag trackEvent() : Event name: $eventName Attributes: $attributes"
            }
            // A blank name, such as "" or "  ", ends the call before any attributes are converted
            // or tracked.
            if (eventName.isBlank()) {
                return
            }
            val moEProperties = formatEventAttributes(attributes)

            val controller = CoreInstanceProvider.getControllerForInstance(sdkInstance)
            controller.trackEvent(context, eventName, moEProperties)
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag trackEvent() : " }
        }
    }

    private fun formatEventAttributes(eventAttributes: JSONObject): Properties {
        val moEProperties = Properties()
        eventAttributes.keys().forEach { key ->
            val value = eventAttributes.get(key)
            // Only strings that pass isDate take the ISO date path; numbers, booleans and nested
            // JSON values go to addAttribute unchanged. An empty object yields empty Properties.
            if (value is String && value.isDate()) {
                moEProperties.addDateIso(key, value)
            } else {
                moEProperties.addAttribute(key, value)
            }
        }
        return moEProperties
    }

    fun trackUserAttribute(context: Context, sdkInstance: SdkInstance, attributes: Map<String, Any?>) {
        try {
            // Runs before the loop, so the segment id is stored, and the same key is still set as
            // an ordinary user attribute below.
            trackSegmentId(context, sdkInstance, attributes)
            // An exception ends the loop, so attributes after the failing one are not set.
            attributes.forEach { (attributeName, value) ->
                // A null value cannot be tracked and is skipped.
                if (value == null) return@forEach
                if (value is String && value.isDate()) {
                    MoEAnalyticsHelper.setUserAttributeISODate(
                        context,
                        attributeName,
                        value,
                        sdkInstance.instanceMeta.instanceId
                    )
                } else {
                    MoEAnalyticsHelper.setUserAttribute(
                        context,
                        attributeName,
                        value,
                        sdkInstance.instanceMeta.instanceId
                    )
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag trackUserAttribute() : " }
        }
    }

    private fun trackSegmentId(
        context: Context,
        sdkInstance: SdkInstance,
        data: Map<String, Any?>
    ) {
        try {
            if (data.containsKey(CoreConstants.USER_ATTRIBUTE_SEGMENT_ID)) {
                // A null or non-string value makes this cast throw, and the catch below logs it so
                // trackUserAttribute still sets the other attributes.
                val segmentId = data[CoreConstants.USER_ATTRIBUTE_SEGMENT_ID] as String
                if (segmentId.isNotBlank()) {
                    CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
                        .storePartnerIntegrationUniqueId(
                            segmentId
                        )
                }
            }
        } catch (e: Exception) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag trackSegmentId() : " }
        }
    }
}
