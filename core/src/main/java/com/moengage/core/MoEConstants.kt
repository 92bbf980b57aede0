/*
 * Groups string constants in one object; each is a const val, so Kotlin inlines its literal into
 * every use site, and a changed value only takes effect in code compiled against the new one.
 */
package com.moengage.core

object MoEConstants {
    const val MOENGAGE_ACCOUNT_IDENTIFIER = "moe_app_id"
    const val PUSH_NOTIFICATION_TITLE = "gcm_title"
    const val PUSH_NOTIFICATION_MESSAGE = "gcm_alert"
    const val PUSH_NOTIFICATION_SUMMARY = "gcm_subtext"
    const val PUSH_NOTIFICATION_IMAGE_URL = "gcm_image_url"
    const val PUSH_NOTIFICATION_FROM_MOENGAGE = "push_from"
    const val PUSH_NOTIFICATION_MOENGAGE_CONFIRMATION_VALUE = "moengage"
    const val PUSH_NOTIFICATION_SHOW_DIALOG = "gcm_show_dialog"
    const val PUSH_NOTIFICATION_CAMPAIGN_ID = "gcm_campaign_id"
    const val PUSH_NOTIFICATION_COUPON_CODE = "gcm_coupon_code"
    const val PUSH_NOTIFICATION_NAVIGATION_ACTIVITY_NAME = "gcm_activityName"
    const val PUSH_NOTIFICATION_NAVIGATION_DEEPLINK_LEGACY = "gcm_webUrl"
    const val PUSH_NOTIFICATION_NAVIGATION_DEEPLINK = "moe_webUrl"
    const val PUSH_NOTIFICATION_TYPE = "gcm_notificationType"
    /**
     * Unlike the other notification type values, this literal contains a space and no prefix, so
     * any comparison must match it exactly.
     */
    const val PUSH_NOTIFICATION_TYPE_NORMAL_NOTIFICATION = "normal notification"
    const val PUSH_NOTIFICATION_TYPE_DEEP_LINK_NOTIFICATION = "gcm_webNotification"
    const val PUSH_NOTIFICATION_TYPE_SILENT_NOTIFICATION = "gcm_silentNotification"
    const val PUSH_NOTIFICATION_ANIMATED_IMAGE_URL = "moe_anim_img_url"

}
