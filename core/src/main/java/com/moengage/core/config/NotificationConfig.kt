/*
 * Holds the SDK's notification settings: small icon, large icon and colour, plus four flags for
 * stacking several notifications in the drawer, building a back stack, showing the large icon and
 * posting heads-up notifications directly. Every field is fixed at construction and the class is
 * serializable, and defaultConfig fills all seven from package-level default constants.
 */
package com.moengage.core.config

import kotlinx.serialization.Serializable

/**
 * Configuration for the notifications shown by the SDK. Icons and colour are resource ids.
 */
@Serializable
class NotificationConfig(
    val smallIcon: Int,
    val largeIcon: Int,
    val notificationColor: Int,
    val isMultipleNotificationInDrawerEnabled: Boolean,
    val isBuildingBackStackEnabled: Boolean,
    val isLargeIconDisplayEnabled: Boolean,
    val isDirectPostingForHeadsUpEnabled: Boolean
) {

    override fun toString(): String {
        return "(smallIcon=$smallIcon, largeIcon=$largeIcon, notificationColor=$notificationColor, " +
            "isMultipleNotificationInDrawerEnabled=$isMultipleNotificationInDrawerEnabled, " +
            "isBuildingBackStackEnabled=$isBuildingBackStackEnabled, " +
            "isLargeIconDisplayEnabled=$isLargeIconDisplayEnabled, " +
            "isDirectPostingForHeadsUpEnabled=$isDirectPostingForHeadsUpEnabled)"
    }

    companion object {
        /**
         * Arguments are positional, so the default constants must stay in the constructor's
         * parameter order, or two Int or Boolean settings would silently swap.
         */
        @JvmStatic
        fun defaultConfig() = NotificationConfig(
            NOTIFICATION_CONFIG_DEFAULT_SMALL_ICON_RESOURCE_ID,
            NOTIFICATION_CONFIG_DEFAULT_LARGE_ICON_RESOURCE_ID,
            NOTIFICATION_CONFIG_DEFAULT_COLOR_RESOURCE_ID,
            NOTIFICATION_CONFIG_DEFAULT_MULTIPLE_NOTIFICATION_STATE,
            NOTIFICATION_CONFIG_DEFAULT_BACK_STACK_STATE,
            NOTIFICATION_CONFIG_DEFAULT_LARGE_ICON_STATE,
            NOTIFICATION_CONFIG_DEFAULT_DIRECT_POSTING
        )
    }
}
