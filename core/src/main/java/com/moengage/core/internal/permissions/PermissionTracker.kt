/*
 * Reads whether notifications are currently enabled for the app and records that state as a device
 * attribute through the instance's data handler. It then stores the current time as when
 * permission was last tracked, and optionally syncs interaction data for the same instance.
 */
package com.moengage.core.internal.permissions

import android.content.Context
import com.moengage.core.MoECoreHelper
import com.moengage.core.internal.CoreConstants
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.AttributeType
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.currentMillis

private const val TAG = "Core_PermissionTracker"

internal fun trackNotificationPermissionState(
    context: Context,
    sdkInstance: SdkInstance,
    shouldIgnoreCachedValue: Boolean = false,
    shouldTriggerSync: Boolean = false
) {
    sdkInstance.logger.log {
        "$TAG trackNotificationPermissionState() : shouldIgnoreCachedValue: $shouldIgnoreCachedValue, shouldTriggerSync: $shouldTriggerSync"
    }
    val state = CoreUtils.isNotificationEnabled(context)
    sdkInstance.logger.log {
        "$TAG trackNotificationPermissionState() : isNotificationEnabled: $state"
    }
    // shouldIgnoreCachedValue is passed through unchanged, so the data handler alone decides how a
    // previously cached attribute value is treated.
    CoreInstanceProvider.getControllerForInstance(sdkInstance).dataHandler.trackDeviceAttribute(
        context, Attribute(CoreConstants.DEVICE_ATTRIBUTE_NOTIFICATION_PERMISSION_STATE, state, AttributeType.DEVICE), shouldIgnoreCachedValue
    )
    // The timestamp is written after the attribute call returns, whether or not the permission
    // state differs from before.
    CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        .storeNotificationPermissionTrackedTime(currentMillis())

    // Sync is off by default; only callers passing true start one, and it is scoped by this
    // instance's id.
    if (shouldTriggerSync) {
        sdkInstance.logger.log {
            "$TAG trackNotificationPermissionState() : Triggering sync"
        }
        MoECoreHelper.syncInteractionData(context, sdkInstance.instanceMeta.instanceId)
    }
}
